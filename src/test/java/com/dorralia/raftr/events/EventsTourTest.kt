/*
 * A Robolectric test of the events tab's guided tour, run against a TestBackend rule for the
 * member whose pk is 14001. It walks all seven steps and then checks the badge and the user event
 * that the server records.
 */
package com.dorralia.raftr.events

import android.view.View
import com.dorralia.raftr.R
import com.dorralia.raftr.TestBackend
import com.dorralia.raftr.feeds.assertShown
import com.dorralia.raftr.feeds.tap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EventsTourTest {

    @get:Rule
    val server = TestBackend()

    @After
    fun close() = closeAll()

    // Job 119
    @Test
    fun finishingTheEventsTourEarnsItsBadge() {
        val main = openAs(server, "nia")
        main.binding.bottomNavigationView.selectedItemId = R.id.eventsFragment
        assertShown(main, "Go Puzzle Night")
        main.findViewById<View>(R.id.help_button).performClick()
        assertShown(main, main.getString(R.string.take_the_tour))
        tap(main, main.getString(R.string.take_the_tour))
        for (step in 1..7) {
            // Each expected title is built from the step-1 title with '1' replaced by the step
            // number; for example, step 4 expects that title with 4 in place of every 1.
            assertShown(main, main.getString(R.string.events_tour_step_1_title).replace("1", "$step"))
            tap(main, main.getString(if (step == 7) R.string.finish_tour else R.string.continue_label))
        }
        assertShown(main, "You finished the events tour")
        // Badge 14001 must list only user 14001, and only one user event whose name begins with
        // event_feed_tour may exist for that user, so an extra tour record fails the check.
        val badge = server.backend.store().all("badges").map { it.asJsonObject }.single { it["pk"].asInt == 14001 }
        assertEquals(listOf(14001), badge["awarded_to"].asJsonArray.map { it.asInt })
        assertEquals(listOf("event_feed_tour_completed"), server.backend.store().all("user_events").map { it.asJsonObject }
            .filter { it["user_id"].asInt == 14001 && it["event"].asString.startsWith("event_feed_tour") }.map { it["event"].asString })
    }
}
