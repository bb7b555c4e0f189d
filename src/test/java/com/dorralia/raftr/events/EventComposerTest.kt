package com.dorralia.raftr.events

import android.content.Intent
import android.view.View
import android.widget.EditText
import com.dorralia.raftr.R
import com.dorralia.raftr.TestBackend
import com.dorralia.raftr.activities.CreateMessageActivity
import com.dorralia.raftr.composer.EventComposerActivity
import com.dorralia.raftr.views.SearchBarView
import com.dorralia.raftr.feeds.assertShown
import com.dorralia.raftr.feeds.letTimePass
import com.dorralia.raftr.feeds.tap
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
class EventComposerTest {

    @get:Rule
    val server = TestBackend()

    @After
    fun close() = closeAll()

    /** The global create's event composer, as Leo opens it, with the Go Club picked. */
    private fun newEventComposer(): EventComposerActivity {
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
        waitUntil { picker.isFinishing }
        shadowOf(composer).receiveResult(picker.intent, result.resultCode, result.resultIntent)
        return composer
    }

    // Job 99
    @Test
    fun createAnEventWithItsPlaceLinksAndHost() {
        val composer = newEventComposer()
        composer.findViewById<EditText>(R.id.post_title).setText("Go Beginners Night")
        composer.findViewById<EditText>(R.id.composer_text).setText("Learn the rules in an hour.")
        tap(composer, "All day")
        composer.findViewById<EditText>(R.id.conference_link).setText("meet.example/beginners")
        composer.findViewById<EditText>(R.id.ticketing_link).setText("https://tickets.example/beginners")
        composer.findViewById<EditText>(R.id.hosted_by).setText("Leo Komi")
        tap(composer, composer.getString(R.string.location))
        assertShown(composer, composer.getString(R.string.use_my_current_location))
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
        waitUntil { server.backend.store().all("posts").any { it.asJsonObject["title"]?.asString == "Go Beginners Night" } }

        val event = server.post("Go Beginners Night")["event"].asJsonObject
        assertEquals(14001, server.post("Go Beginners Night")["raft_id"].asInt)
        assertEquals("Learn the rules in an hour.", server.post("Go Beginners Night")["text"].asString)
        assertTrue(event["is_all_day"].asBoolean)
        assertEquals("https://meet.example/beginners", event["video_conference_url"].asString)
        assertEquals("https://tickets.example/beginners", event["ticketing_url"].asString)
        assertEquals("Leo Komi", event["hosted_by"].asString)
        assertEquals("Hartley Library", event["location"].asJsonObject["name"].asString)
        assertEquals(listOf(1), server.post("Go Beginners Night")["topic_ids"].asJsonArray.map { it.asInt })
    }
}
