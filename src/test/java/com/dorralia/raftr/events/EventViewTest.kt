/*
 * Robolectric tests of one event's screen, each signed in through openAs against a TestBackend
 * fake server and driven with tap, assertShown and cardView. Each test checks what the screen
 * shows and also its side effects. Started intents are read back from Robolectric's shadow of the
 * activity, and backend records are read from the store through the post helper. JUnit creates a
 * new TestBackend rule instance for every test. The After hook closes the activities that openAs
 * and startNext built.
 */
package com.dorralia.raftr.events

import android.content.Intent
import android.provider.CalendarContract
import android.view.View
import android.widget.TextView
import com.dorralia.raftr.activities.ChooseChannelActivity
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Date
import java.util.Locale
import com.dorralia.raftr.R
import com.dorralia.raftr.TestBackend
import com.dorralia.raftr.rotateClosesTheSheet
import com.dorralia.raftr.activities.LocationMapActivity
import com.dorralia.raftr.feeds.allTexts
import com.dorralia.raftr.views.SearchBarView
import com.dorralia.raftr.feeds.assertShown
import com.dorralia.raftr.feeds.tap
import com.dorralia.raftr.feeds.texts
import com.dorralia.raftr.feeds.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EventViewTest {

    @get:Rule
    val server = TestBackend()

    /**
     * closeAll pauses, stops and destroys the opened activities in reverse order of opening, so a
     * test's screens do not stay on the shared bus into the next test.
     */
    @After
    fun close() = closeAll()

    // Job 103
    @Test
    fun eventViewShowsWhatWhenWhereAndWho() {
        val main = openAs(server, "nia")
        openEvent(main, "Go Teaching Day")
        assertShown(main, "Teaching games with stronger players.")
        // One snapshot of the screen's texts serves every check below and is printed as the
        // failure message.
        val shown = allTexts(main)
        listOf("Hartley Library", "https://meet.example/go-teaching", "https://tickets.example/go-day",
            main.getString(R.string.export_to_calendar)).forEach { assertTrue(shown.toString(), it in shown) }
        // This string must appear inside a longer text, so a label that shows it only on its own
        // does not pass.
        assertTrue(shown.toString(), shown.any { "Go Club" in it && it != "Go Club" })

        tap(main, "Hartley Library")
        // nextStartedActivity removes the intent from Robolectric's queue, so each tap's intent is
        // read exactly once.
        val map = shadowOf(main).nextStartedActivity
        assertEquals(LocationMapActivity::class.java.name, map.component?.className)
        // A missing extra would read as the 0.0 default and fail; the stored venue latitude must
        // match within 1e-6.
        assertEquals(43.1003, map.getDoubleExtra("latitude", 0.0), 1e-6)
    }

    /**
     * Reads interested_by of the last stored post with this title as user pks, so it reflects the
     * server's state rather than the screen.
     */
    private fun interested(title: String) = server.post(title)["interested_by"].asJsonArray.map { it.asInt }

    // Job 104
    @Test
    fun markAndUnmarkInterestInAnEvent() {
        val main = openAs(server, "nia")
        main.binding.bottomNavigationView.selectedItemId = R.id.eventsFragment
        assertShown(main, "Go Teaching Day")
        // Clicks the interest icon on the first matching card; the request completes later, so the
        // store is polled with waitUntil before the exact check.
        cardView(main, "Go Teaching Day", id = R.id.event_interest_image).performClick()
        waitUntil { 14001 in interested("Go Teaching Day") }
        // Exactly one entry, 14001, means the tap added the signed-in member once and did not add
        // a duplicate.
        assertEquals(listOf(14001), interested("Go Teaching Day"))
        assertShown(main, main.getString(R.string.event_saved_to_schedule))
        tap(main, main.getString(R.string.see_my_schedule))
        // After switching to the schedule, the card's interested counter must read 1, matching the
        // single pk stored.
        assertEquals("1", (cardView(main, "Go Teaching Day", id = R.id.event_interested_text) as TextView).text.toString())

        // A second click on the same icon withdraws the interest, and the array must become empty.
        cardView(main, "Go Teaching Day", id = R.id.event_interest_image).performClick()
        waitUntil { interested("Go Teaching Day").isEmpty() }
        assertEquals(emptyList<Int>(), interested("Go Teaching Day"))
        // A third click marks interest again so the saved sheet reappears, and
        // rotateClosesTheSheet checks that a configuration change dismisses it.
        cardView(main, "Go Teaching Day", id = R.id.event_interest_image).performClick()
        assertShown(main, main.getString(R.string.event_saved_to_schedule))
        assertTrue(rotateClosesTheSheet(main, main.getString(R.string.event_saved_to_schedule)))
    }

    /**
     * Registrations sit on the nested event object; a missing registered_by goes through the safe
     * calls and orEmpty, so an event with no registrations compares equal to an empty list.
     */
    private fun registered() = server.post("Go Teaching Day")["event"].asJsonObject["registered_by"]?.asJsonArray?.map { it.asInt }.orEmpty()

    // Job 105
    @Test
    fun registerForAnEventAndCancelIt() {
        val main = openAs(server, "nia")
        openEvent(main, "Go Teaching Day")
        assertShown(main, main.getString(R.string.register))
        tap(main, main.getString(R.string.register))
        assertShown(main, main.getString(R.string.registration_complete))
        // Read without waiting, straight after the completion message shows, so the pk must
        // already be stored by then.
        assertEquals(listOf(14001), registered())
        tap(main, main.getString(R.string.ok))
        assertShown(main, main.getString(R.string.registered))

        // Tapping Registered asks for confirmation before removal; the test confirms it with the
        // yes-remove label.
        tap(main, main.getString(R.string.registered))
        tap(main, main.getString(R.string.yes_remove))
        // Polls the register_button label until it reads Register again, and only then checks that
        // the store holds no registrations.
        waitUntil { main.findViewById<TextView>(R.id.register_button).text == main.getString(R.string.register) }
        assertEquals(emptyList<Int>(), registered())
    }

    // Job 106
    @Test
    fun seeWhoIsInterestedAndSearchThem() {
        val main = openAs(server, "nia")
        main.binding.bottomNavigationView.selectedItemId = R.id.eventsFragment
        assertShown(main, "Go Puzzle Night")
        // The interests area of the Go Puzzle Night card opens a list of interested members,
        // headed by the count and the Interested label.
        cardView(main, "Go Puzzle Night", id = R.id.interests_click).performClick()
        assertShown(main, "2 " + main.getString(R.string.interested))
        assertShown(main, "Kai Atari")
        assertShown(main, "Lena Joseki")

        // shownView searches the newest showing dialog before the activity, so this finds the
        // search bar inside the sheet.
        shownView(main, SearchBarView::class.java).editText.setText("len")
        // Waits for the non-matching name to drop out, then checks that the matching name stays
        // and the other is gone.
        waitUntil { "Kai Atari" !in allTexts(main) }
        assertTrue(allTexts(main).toString(), "Lena Joseki" in allTexts(main) && "Kai Atari" !in allTexts(main))
        assertTrue(rotateClosesTheSheet(main, "Lena Joseki"))
    }

    // Job 116
    @Test
    fun exportAnEventToTheCalendar() {
        val main = openAs(server, "nia")
        openEvent(main, "Go Teaching Day")
        // Export starts an ACTION_INSERT intent on the calendar's events content URI, which asks a
        // calendar app to add the event instead of writing to the calendar itself.
        tap(main, main.getString(R.string.export_to_calendar))
        val insert = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_INSERT, insert.action)
        assertEquals(CalendarContract.Events.CONTENT_URI, insert.data)
        assertEquals("Go Teaching Day", insert.getStringExtra(CalendarContract.Events.TITLE))
        assertEquals("Teaching games with stronger players.", insert.getStringExtra(CalendarContract.Events.DESCRIPTION))
        // The location extra carries the street address, not the venue name that is shown as the
        // location link.
        assertEquals("1 College Green, Northfield", insert.getStringExtra(CalendarContract.Events.EVENT_LOCATION))
        val event = server.post("Go Teaching Day")["event"].asJsonObject
        // Both times are taken from the stored ISO-8601 instants as epoch milliseconds, so the
        // expected values follow the fixture; an absent extra reads as 0 and fails.
        assertEquals(Instant.parse(event["start_date"].asString).toEpochMilli(), insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0))
        assertEquals(Instant.parse(event["end_date"].asString).toEpochMilli(), insert.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0))
    }

    // Job 117
    @Test
    fun shareAnEventAsALinkAndIntoAChannel() {
        val main = openAs(server, "nia")
        openEvent(main, "Go Teaching Day")
        // The share container opens a sheet of share options, and each share flow below starts
        // from it.
        main.findViewById<View>(R.id.post_share_container).performClick()
        assertShown(main, main.getString(R.string.label_share_link))
        tap(main, main.getString(R.string.label_share_link))
        waitUntil { shadowOf(main).peekNextStartedActivity() != null }
        // The started intent wraps the real send intent in EXTRA_INTENT, the same layout
        // Intent.createChooser produces; the !! fails fast if it is missing.
        val send = shadowOf(main).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val link = server.backend.store().all("short_urls").last().asJsonObject
        // The newest short_urls record must point to post 14002 with invited_by 14001, the
        // sharer's pk.
        assertTrue(link["url"].asString, link["url"].asString.startsWith("https://northfield.example/post/14002/?invited_by=14001"))
        // The shared text must end with '/' followed by that record's key, so the message carries
        // the short link and not the long URL.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("/" + link["key"].asString))

        main.findViewById<View>(R.id.post_share_container).performClick()
        assertShown(main, main.getString(R.string.label_share_as_message))
        tap(main, main.getString(R.string.label_share_as_message))
        // startNext waits until the message option requests ChooseChannelActivity, builds it from
        // that intent and registers it for closeAll.
        val choose = startNext(main, ChooseChannelActivity::class.java)
        assertShown(choose, "go-general")
        // Only Nia's own channels: not the channels of Chess Club, which she isn't in.
        assertTrue(allTexts(choose).toString(), "go-teachers" !in allTexts(choose) && "coaches" !in allTexts(choose) && "general" !in allTexts(choose))
        tap(choose, "go-general")
        tap(choose, choose.getString(R.string.next))
        assertShown(choose, choose.getString(R.string.shared_channel_event_success))
        val message = server.backend.store().all("messages").map { it.asJsonObject }.last()
        // The newest message must carry chatroom 14001, author 14001 and post 14002, read in that
        // order into one list so a single assertion compares all three.
        assertEquals(listOf(14001, 14001, 14002), listOf("chatroom_id", "author_id", "post_id").map { message[it].asInt })
    }

    // Job 118
    @Test
    fun openTheVideoCallAndTheTicketsOfAnEvent() {
        val main = openAs(server, "nia")
        openEvent(main, "Go Teaching Day")
        tap(main, "https://meet.example/go-teaching")
        // Each link's intent is taken off the queue before the next tap, so the two ACTION_VIEW
        // intents cannot be mixed up.
        val call = shadowOf(main).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_VIEW, "https://meet.example/go-teaching"), listOf(call.action, call.dataString))
        tap(main, "https://tickets.example/go-day")
        val tickets = shadowOf(main).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_VIEW, "https://tickets.example/go-day"), listOf(tickets.action, tickets.dataString))
    }

    @Test
    fun aSeriesEventListsEveryOccurrence() {
        val main = openAs(server, "nia")
        openEvent(main, "Go Study Group")
        assertShown(main, main.getString(R.string.recurring_event))
        tap(main, main.getString(R.string.recurring_event))
        // The series occurrences are the stored posts with pks 14010 to 14012; each one's start
        // instant is formatted as pattern EEE, MM/dd in the US locale and the JVM's default time
        // zone.
        val days = (14010..14012).map { pk ->
            val start = server.backend.store().all("posts").map { it.asJsonObject }.single { it["pk"].asInt == pk }["event"].asJsonObject["start_date"]
            SimpleDateFormat("EEE, MM/dd", Locale.US).format(Date.from(Instant.parse(start.asString)))
        }
        // Each day is looked for followed by ' ·', the separator expected after the date on an
        // occurrence row.
        days.forEach { day -> assertShown(main, "$day ·") }
        // The occurrence list must hold only this series, so the title of an unrelated event must
        // not appear.
        assertTrue(allTexts(main).toString(), "Go Teaching Day" !in allTexts(main))
    }
}
