/*
 * A Robolectric test for opening the app from a notification for post 14004. The app must ask for
 * feedback on that event, and the rating and comment that are sent must arrive as a single
 * event_feedback record in the store.
 */
package com.dorralia.raftr.events

import android.content.Intent
import android.view.View
import android.widget.EditText
import com.dorralia.raftr.R
import com.dorralia.raftr.TestBackend
import com.dorralia.raftr.feeds.assertShown
import com.dorralia.raftr.feeds.tap
import com.dorralia.raftr.feeds.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FeedbackTest {

    @get:Rule
    val server = TestBackend()

    @After
    fun close() = closeAll()

    // Job 115
    @Test
    fun rateAnEventAfterItFromItsNotification() {
        val main = openAs(server, "nia", Intent().putExtra("notification_post", "14004"))
        assertShown(main, main.getString(R.string.did_you_enjoy, "Go History Talk"))
        shownView(main, EditText::class.java).setText("Great stories.")
        // The rating control is found by walking every view under the comment field's root and
        // clicking the one with id rating4, which the record must then store as rating 4.
        views(shownView(main, EditText::class.java).rootView).first { it.id == R.id.rating4 }.performClick()
        tap(main, main.getString(R.string.send))
        // Sending completes later, so the test polls until exactly one record exists; event, user
        // and rating are then checked together in one list.
        waitUntil { server.backend.store().all("event_feedback").size() == 1 }
        val feedback = server.backend.store().all("event_feedback")[0].asJsonObject
        assertEquals(listOf(14004, 14001, 4), listOf(feedback["event_id"].asInt, feedback["user_id"].asInt, feedback["rating"].asInt))
        assertEquals("Great stories.", feedback["comment"].asString)
        assertShown(main, main.getString(R.string.thank_you))
    }
}
