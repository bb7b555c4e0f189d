/*
 * Drives the poll composer screen end to end under Robolectric. newPoll opens the main screen on
 * its create tab, dismisses any alert, opens the composer and picks a raft; each test then fills
 * options and settings through real views and dialogs. post confirms the post and waits for the
 * backend store to hold it. The assertions read the stored post JSON, so they check what the
 * composer sent, not what it displays. pickEndDate feeds the date dialog and then the time dialog,
 * settling between them, because each dialog is looked up by its tag only once it is shown.
 */
package com.dorralia.raftr.polls

import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.R
import com.dorralia.raftr.TestBackend
import com.dorralia.raftr.composer.PollComposerActivity
import com.dorralia.raftr.events.views
import com.dorralia.raftr.feeds.assertShown
import com.dorralia.raftr.feeds.closeMain
import com.dorralia.raftr.feeds.openMain
import com.dorralia.raftr.feeds.tap
import com.dorralia.raftr.feeds.waitUntil
import com.dorralia.raftr.follow
import com.dorralia.raftr.rotateClosesTheSheet
import com.dorralia.raftr.rafts.settle
import com.dorralia.raftr.rafts.shownDialog
import com.dorralia.raftr.rafts.shows
import com.dorralia.raftr.rafts.takePhoto
import com.dorralia.raftr.rafts.tap
import com.dorralia.raftr.events.closeAll
import com.google.gson.JsonObject
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog
import com.wdullaer.materialdatetimepicker.time.Timepoint
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId

@RunWith(RobolectricTestRunner::class)
class PollComposerTest {

    /**
     * The backend the composer posts to; post and the assertions read its store.
     */
    @get:Rule
    val server = TestBackend()

    @After
    fun close() {
        // Closes every other screen and then the main screen, so no activity carries over into the
        // next test.
        closeAll()
        closeMain()
    }

    /** Ada's global create opens the poll composer; she posts to Chess Club and asks [question]. */
    private fun newPoll(question: String): PollComposerActivity {
        // The home_navigation extra of 2 opens the main screen on the create destination that the
        // next line checks for.
        val main = openMain(server, Intent().putExtra("home_navigation", 2))
        assertShown(main, "Create in Northfield College")
        // Cancels the alert only if one is showing; when none appears, the safe call skips the
        // step.
        shownDialog("alert message")?.cancel()
        tap(main, main.getString(R.string.create_poll))
        // follow returns the composer activity that the tap started.
        val composer = follow(main, PollComposerActivity::class.java)
        pickRaft(composer, "Chess Club")
        composer.findViewById<EditText>(R.id.post_title).setText(question)
        return composer
    }

    /** The composer's option rows, as the adapter shows them. */
    private fun PollComposerActivity.options(): List<View> {
        val list = findViewById<RecyclerView>(R.id.poll_options_list)
        // Each position's view holder must already be bound; the !! fails the test for any row
        // that is not laid out.
        return (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    /** Picks [days] from now at 18:00 in the end date's date, then time picker. */
    private fun PollComposerActivity.pickEndDate(days: Long) {
        findViewById<View>(R.id.end_date_button).performClick()
        settle()
        // The date picker takes a zero-based month, hence monthValue - 1; for example, 3 days
        // after 30 January gives (year, 1, 2).
        val day = LocalDateTime.now().plusDays(days)
        (supportFragmentManager.findFragmentByTag("date dialog") as DatePickerDialog).apply {
            onDayOfMonthSelected(day.year, day.monthValue - 1, day.dayOfMonth)
            // Hands the chosen date to the composer's listener, then closes the dialog, so the
            // composer can open its time dialog.
            notifyOnDateListener()
            dismiss()
        }
        // Settles the looper so the time dialog is shown and can be found by its tag.
        settle()
        (supportFragmentManager.findFragmentByTag("time dialog") as TimePickerDialog).apply {
            // Sets 18:00 on the dialog's one radial picker; single fails if there is none or more
            // than one.
            views(view!!).filterIsInstance<RadialPickerLayout>().single().setTime(Timepoint(18, 0))
            notifyOnDateListener()
            dismiss()
        }
        settle()
    }

    /** Confirms the post and waits until the backend holds the poll asking [question]. */
    private fun PollComposerActivity.post(question: String): JsonObject {
        // Post asks for confirmation, so nothing is sent until yes_post is tapped.
        tap("Post")
        tap(getString(R.string.yes_post))
        // Fails with "not posted" unless a stored post titled with the question appears in time;
        // the title alone identifies the poll, so questions must be unique across the store.
        check(waitUntil(20) { server.backend.store().all("posts").any { it.asJsonObject["title"]?.asString == question } }) { "not posted" }
        return server.backend.store().all("posts").map { it.asJsonObject }.first { it["title"]?.asString == question }
    }

    // Job 121
    @Test
    fun createAPollWithImagesHiddenVotersAndCustomResponses() {
        val composer = newPoll("Which opening next month?")
        // Only the two rows shown are filled; zip stops at the shorter list, so any extra row
        // would stay empty.
        composer.options().zip(listOf("Sicilian", "French")).forEach { (row, text) ->
            row.findViewById<EditText>(R.id.option_text).setText(text)
            row.findViewById<View>(R.id.option_media).performClick()
            settle()
            takePhoto(composer)
        }
        composer.findViewById<View>(R.id.visibility_button).performClick()
        // Hiding voters is what stores show_voter_names as false.
        composer.tap("Hide voters")
        // Turning the switch on offers the review choice; "without my review" is tapped last,
        // which leaves approve_custom_options false.
        composer.findViewById<SwitchCompat>(R.id.allow_custom_switch).isChecked = true
        composer.tap(composer.getString(R.string.allow_with_my_review))
        composer.tap(composer.getString(R.string.allow_without_my_review))
        val post = composer.post("Which opening next month?")

        assertEquals("poll", post["post_type"].asString)
        // Raft 1 is where the poll was posted, after Chess Club was picked in newPoll.
        assertEquals(1, post["raft_id"].asInt)
        val poll = post["poll"].asJsonObject
        assertEquals(listOf("Sicilian", "French"), poll["options"].asJsonArray.map { it.asJsonObject["text"].asString })
        // Every option stores an image URL ending in .jpg, one from each photo taken per row.
        assertTrue(poll["options"].asJsonArray.all { it.asJsonObject["image"].asJsonObject["url"].asString.endsWith(".jpg") })
        assertFalse(poll["show_voter_names"].asBoolean)
        assertTrue(poll["allow_custom_options"].asBoolean)
        assertFalse(poll["approve_custom_options"].asBoolean)
    }

    // Job 128
    @Test
    fun pollEndDateAndReminder() {
        val composer = newPoll("Club night: Friday or Saturday?")
        composer.options().zip(listOf("Friday", "Saturday")).forEach { (row, text) -> row.findViewById<EditText>(R.id.option_text).setText(text) }
        // A date two days back is refused with the picked_date_in_the_past dialog, which is
        // dismissed before a valid date is picked.
        composer.pickEndDate(-2)
        composer.shows(composer.getString(R.string.picked_date_in_the_past))
        shownDialog(composer.getString(R.string.picked_date_in_the_past))!!.dismiss()
        composer.pickEndDate(3)
        composer.findViewById<View>(R.id.reminder_button).performClick()
        composer.tap(composer.getString(R.string.one_day_before))
        val poll = composer.post("Club night: Friday or Saturday?")["poll"].asJsonObject

        // The expected end is 3 days ahead at 18:00:00.000 local time, compared as an instant with
        // the stored end_date; the day must not change between the pick and this line.
        val end = LocalDateTime.now().plusDays(3).withHour(18).withMinute(0).withSecond(0).withNano(0)
        assertEquals(end.atZone(ZoneId.systemDefault()).toInstant(), Instant.parse(poll["end_date"].asString))
        // one_day_before is stored as reminder_option 2.
        assertEquals(2, poll["reminder_option"].asInt)

        // The feed tells the new poll's time left from the end date kept, and the poll that ended as closed.
        val main = postsTab(server)
        // toDays truncates, so for an end 3 days ahead at 18:00 this gives 3 if it runs at 10:00
        // and 2 if it runs at 20:00.
        val days = Duration.between(LocalDateTime.now(), end).toDays().toInt()
        main.rowShows("Club night: Friday or Saturday?", main.getString(R.string.days_left, days))
        // A fixture poll whose end has passed shows as closed.
        main.rowShows("Best game of the season?", main.getString(R.string.closed))
        // A new poll's reminder sheet, open as the device turns.
        val next = Robolectric.buildActivity(PollComposerActivity::class.java, composer.intent).setup().get()
        next.findViewById<View>(R.id.reminder_button).performClick()
        settle()
        assertTrue(rotateClosesTheSheet(next, next.getString(R.string.remind_voters)))
    }
}
