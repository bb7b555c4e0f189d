/*
 * Drives EventComposerActivity as Leo from the global create tab, fills in an event, posts it, and
 * checks the post and event fields that TestBackend stored. newEventComposer opens the composer
 * and picks the Go Club through CreateMessageActivity. Robolectric does not deliver that screen's
 * result, so it is handed back by hand. The tests cover the place, links, host and topic; a custom
 * every-other-week repeat that yields three posts; and check-in and check-out methods and windows.
 * Results are read from server.post by title and from the backend store.
 */
package com.dorralia.raftr.events

import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.View
import android.widget.ImageView
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.Spinner
import java.time.Instant
import java.time.LocalTime
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit
import com.dorralia.raftr.R
import com.dorralia.raftr.TestBackend
import com.dorralia.raftr.activities.CreateMessageActivity
import com.dorralia.raftr.activities.RepeatEventActivity
import com.dorralia.raftr.composer.EventComposerActivity
import com.dorralia.raftr.views.SearchBarView
import com.dorralia.raftr.feeds.allTexts
import com.dorralia.raftr.feeds.assertShown
import com.dorralia.raftr.feeds.letTimePass
import com.dorralia.raftr.feeds.tap
import com.dorralia.raftr.feeds.waitUntil
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog
import com.wdullaer.materialdatetimepicker.time.Timepoint
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class EventComposerTest {

    @get:Rule
    val server = TestBackend()

    @After
    fun close() = closeAll()

    /** The global create's event composer, as Leo opens it, with the Go Club picked. */
    private fun newEventComposer(): EventComposerActivity {
        // With home_navigation set to 2, the main screen must offer the create-event entry, which
        // the next line waits for.
        val main = openAs(server, "leo", Intent().putExtra("home_navigation", 2))
        assertShown(main, main.getString(R.string.create_event))
        tap(main, main.getString(R.string.create_event))
        val composer = startNext(main, EventComposerActivity::class.java)
        tap(composer, composer.getString(R.string.post_to_raft))
        val picker = startNext(composer, CreateMessageActivity::class.java)
        assertShown(picker, "Go Club")
        pickRow(picker, "Go Club")
        tap(picker, picker.getString(R.string.post_to_raft))
        val result = shadowOf(picker)
        // The picker sets its result code and intent only as it finishes, so the test waits for
        // that before reading them.
        waitUntil { picker.isFinishing }
        // Handing the result over sets the raft, whose pk shows up later as raft_id 14001.
        shadowOf(composer).receiveResult(picker.intent, result.resultCode, result.resultIntent)
        return composer
    }

    // Job 99
    @Test
    fun createAnEventWithItsPlaceLinksAndHost() {
        // The current time is truncated to the hour plus one, so 14:37 gives 15:00.
        fun nextHour() = ZonedDateTime.now().truncatedTo(ChronoUnit.HOURS).plusHours(1).toInstant()
        val before = nextHour()
        val composer = newEventComposer()
        // The default start: the top of the next hour when the composer opened.
        val defaultStart = setOf(before, nextHour())
        composer.findViewById<EditText>(R.id.post_title).setText("Go Beginners Night")
        composer.findViewById<EditText>(R.id.composer_text).setText("Learn the rules in an hour.")
        // Leo first picks midnight as the start time, in the past (from 23:00 on the default start is already tomorrow's midnight).
        tap(composer, "Start time")
        composer.supportFragmentManager.fragments.filterIsInstance<TimePickerDialog>().single().apply {
            // The radial picker is set to 00:00, and the listener is told as though the user had
            // confirmed it.
            views(view!!).filterIsInstance<RadialPickerLayout>().single().setTime(Timepoint(0, 0))
            notifyOnDateListener()
            dismiss()
        }
        // The warning's OK is tapped only when the warning can appear.
        if (LocalTime.now().hour < 23) {
            assertShown(composer, composer.getString(R.string.time_in_the_past))
            tap(composer, composer.getString(R.string.ok))
        }
        // The check on start_date below expects a default start, so neither the midnight pick nor
        // All day may move the stored start.
        tap(composer, "All day")
        composer.findViewById<EditText>(R.id.conference_link).setText("meet.example/beginners")
        composer.findViewById<EditText>(R.id.ticketing_link).setText("https://tickets.example/beginners")
        composer.findViewById<EditText>(R.id.hosted_by).setText("Leo Komi")
        tap(composer, composer.getString(R.string.location))
        assertShown(composer, composer.getString(R.string.use_my_current_location))
        // Typing into the search bar lists matching places, so "Hartley" must bring up Hartley
        // Library.
        shownView(composer, SearchBarView::class.java).editText.setText("Hartley")
        assertShown(composer, "Hartley Library")
        tap(composer, "Hartley Library")
        tap(composer, composer.getString(R.string.done))
        assertShown(composer, "Hartley Library")
        letTimePass()
        composer.findViewById<View>(R.id.topics_button).performClick()
        assertShown(composer, "♟️ Games")
        tap(composer, "♟️ Games")
        tap(composer, composer.getString(R.string.done))
        tap(composer, "Post")
        // The post is created asynchronously, so the test waits until the backend stores it.
        waitUntil { server.backend.store().all("posts").any { it.asJsonObject["title"]?.asString == "Go Beginners Night" } }

        val event = server.post("Go Beginners Night")["event"].asJsonObject
        assertEquals(14001, server.post("Go Beginners Night")["raft_id"].asInt)
        assertEquals("Learn the rules in an hour.", server.post("Go Beginners Night")["text"].asString)
        assertTrue(event["is_all_day"].asBoolean)
        // On failure, the message shows the stored start next to the accepted defaults.
        assertTrue("${event["start_date"]} is not the default $defaultStart", Instant.parse(event["start_date"].asString) in defaultStart)
        assertEquals("https://meet.example/beginners", event["video_conference_url"].asString)
        assertEquals("https://tickets.example/beginners", event["ticketing_url"].asString)
        assertEquals("Leo Komi", event["hosted_by"].asString)
        assertEquals("Hartley Library", event["location"].asJsonObject["name"].asString)
        // The Games topic is stored as topic id 1.
        assertEquals(listOf(1), server.post("Go Beginners Night")["topic_ids"].asJsonArray.map { it.asInt })
    }

    // Job 100
    @Test
    fun repeatAnEventEveryOtherWeekThreeTimes() {
        val composer = newEventComposer()
        composer.findViewById<EditText>(R.id.post_title).setText("Go Ladder")
        tap(composer, "Repeat")
        tap(composer, composer.getString(R.string.recurring_first_option))
        assertShown(composer, "Every month on the ")
        val monthly = allTexts(composer).single { it.startsWith("Every month on the ") }
        // The weekday ordinal and day name depend on today's date, so the regex accepts any of
        // them.
        assertTrue(monthly, Regex("Every month on the (first|second|third|fourth|fifth|last) [A-Z][a-z]+day").matches(monthly))
        tap(composer, composer.getString(R.string.custom))
        val custom = startNext(composer, RepeatEventActivity::class.java)
        // In layout order, fields[0] takes the interval and fields[1] the count. Spinner item 1
        // sets weeks, which gives the WEEKLY;INTERVAL=2;COUNT=3 rule checked below.
        val fields = views(custom.window.decorView).filterIsInstance<EditText>()
        fields[0].setText("2")
        views(custom.window.decorView).filterIsInstance<Spinner>().single().setSelection(1)
        fields[1].setText("3")
        tap(custom, custom.getString(R.string.done))
        // The repeat screen's result is handed back by hand, as with the raft picker.
        shadowOf(composer).receiveResult(custom.intent, shadowOf(custom).resultCode, shadowOf(custom).resultIntent)
        assertShown(composer, composer.getString(R.string.custom))
        tap(composer, "Post")
        // One post is stored per occurrence, so 3 means the whole series has been created.
        waitUntil { server.backend.store().all("posts").count { it.asJsonObject["title"]?.asString == "Go Ladder" } == 3 }

        val series = server.backend.store().all("posts").map { it.asJsonObject["event"] }.filter { it?.asJsonObject?.get("title")?.asString == "Go Ladder" }
            .map { it.asJsonObject }
        // Exactly one event lacks recurrence_parent_pk, and that event carries the rule.
        val parent = series.single { !it.has("recurrence_parent_pk") }
        assertTrue(parent["recurrences"].asString.contains("RRULE:FREQ=WEEKLY;INTERVAL=2;COUNT=3"))
        // The two other events both point to the parent's pk.
        assertEquals(listOf(parent["pk"].asInt, parent["pk"].asInt), series.filter { it.has("recurrence_parent_pk") }.map { it["recurrence_parent_pk"].asInt })
        val starts = series.map { Instant.parse(it["start_date"].asString).toEpochMilli() }.sorted()
        // Gaps between sorted starts are taken in whole days. Two weeks is 1,209,600,000 ms, which
        // divided by 86,400,000 gives 14.
        assertEquals(listOf(14L, 14L), starts.zipWithNext { a, b -> (b - a) / 86_400_000L })
    }

    // Job 101
    @Test
    fun checkInByQrAndLocationFrom45MinutesBeforeAndCheckOutByQr() {
        val composer = newEventComposer()
        composer.findViewById<EditText>(R.id.post_title).setText("Go Rated Games")
        tap(composer, "Check-in")
        // No-verification mode is picked first, so its icon's tint can be checked before switching
        // to QR code and location.
        tap(composer, composer.getString(R.string.self_check_in_with_no_verification))
        // The current mode's icon is tinted with the background colour.
        assertEquals(PorterDuffColorFilter(composer.getColor(R.color.background), PorterDuff.Mode.SRC_IN),
            ShadowDialog.getLatestDialog().findViewById<ImageView>(R.id.no_verification_icon).colorFilter)
        tap(composer, composer.getString(R.string.self_check_in_with_qr_code_and_location))
        // Tapping the current 30-minute value opens the number picker.
        tap(composer, "30 min before the event starts")
        // The user types 45 into the wheel of minutes.
        views(shownView(composer, NumberPicker::class.java)).filterIsInstance<EditText>().single().apply {
            requestFocus()
            setText("45")
            clearFocus()
        }
        // Cancelling the dialog keeps the typed value, as the next assertion shows.
        ShadowDialog.getLatestDialog().cancel()
        assertShown(composer, "45 min before the event starts")
        tap(composer, "Check-out")
        tap(composer, composer.getString(R.string.automatically_check_members_out_when_event_ends))
        // After these two taps, the stored rules below expect automatic check-out off and QR
        // check-out on.
        tap(composer, composer.getString(R.string.self_check_out_with_qr_code))
        // These two are the check-out windows the composer shows by default.
        assertShown(composer, "10 min after check-in closes")
        assertShown(composer, "30 min after check-out opens")
        tap(composer, "Post")
        waitUntil { server.backend.store().all("posts").any { it.asJsonObject["title"]?.asString == "Go Rated Games" } }

        val event = server.post("Go Rated Games")["event"].asJsonObject
        fun time(key: String) = Instant.parse(event[key].asString).toEpochMilli()
        // Admin check-in and check-out stay on, while manual ones stay off alongside the chosen QR
        // and location modes.
        assertEquals(mapOf("checkin_allowed" to true, "admin_checkin_allowed" to true, "qrscan_checkin_allowed" to true,
            "location_checkin_allowed" to true, "manual_checkin_allowed" to false, "checkout_allowed" to true,
            "admin_checkout_allowed" to true, "qrscan_checkout_allowed" to true, "manual_checkout_allowed" to false,
            "automatic_checkout_allowed" to false), RULES.associateWith { event[it].asBoolean })
        // Check-in opens 45 minutes before the start.
        assertEquals(45L, (time("start_date") - time("checkin_open_time")) / 60_000)
        // Check-in closes 10 minutes after the event ends.
        assertEquals(10L, (time("checkin_close_time") - time("end_date")) / 60_000)
        // Check-out opens 10 minutes after check-in closes and lasts 30 minutes. For an end at
        // 20:00, check-in closes at 20:10 and check-out runs from 20:20 to 20:50.
        assertEquals(listOf(10L, 30L), listOf(time("checkout_open_time") - time("checkin_close_time"),
            time("checkout_close_time") - time("checkout_open_time")).map { it / 60_000 })
    }

    private companion object {
        /**
         * These are the event's boolean flags, read from the stored event in this order and
         * matched against the expected map.
         */
        val RULES = listOf("checkin_allowed", "admin_checkin_allowed", "qrscan_checkin_allowed", "location_checkin_allowed",
            "manual_checkin_allowed", "checkout_allowed", "admin_checkout_allowed", "qrscan_checkout_allowed",
            "manual_checkout_allowed", "automatic_checkout_allowed")
    }
}
