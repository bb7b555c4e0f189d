/*
 * Robolectric tests of the pin option in a raft's own events tab. raftEvents opens the app
 * directly on raft 14001's page, and showEventsTab selects the tab and waits for cards. sheetShows
 * reads the open options sheet, and pins reads the store. A leader's sheet offers Pin, and the pin
 * then appears both in the store and on the card; a member's sheet offers Report and no Pin.
 */
package com.dorralia.raftr.events

import android.content.Intent
import android.view.View
import com.dorralia.raftr.R
import com.dorralia.raftr.TestBackend
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.feeds.texts
import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowDialog
import com.dorralia.raftr.feeds.assertShown
import com.dorralia.raftr.feeds.tap
import com.dorralia.raftr.feeds.waitUntil
import com.dorralia.raftr.main.ui.MainActivity
import com.google.android.material.tabs.TabLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RaftEventsTest {

    @get:Rule
    val server = TestBackend()

    @After
    fun close() = closeAll()

    /** [name]'s app opened on the Go Club's page, on its events tab. */
    private fun raftEvents(name: String): MainActivity {
        // Extras home_navigation 6 and raft_pk 14001 open that raft's page, and its description
        // text confirms the page has loaded before the tab is chosen.
        val main = openAs(server, name, Intent().putExtra("home_navigation", 6).putExtra("raft_pk", 14001))
        assertShown(main, "Stones on a board.")
        showEventsTab(main)
        return main
    }

    /** Taps the raft's Events tab (looking through lists elsewhere would page the tabs away). */
    private fun showEventsTab(main: MainActivity) {
        // Collects the tabs of every TabLayout on screen and selects the one whose text equals the
        // Events label.
        views(main.window.decorView).filterIsInstance<TabLayout>().flatMap { tabs -> (0 until tabs.tabCount).mapNotNull { tabs.getTabAt(it) } }
            .first { it.text == main.getString(R.string.events) }.select()
        // Waits until the events list is shown and holds at least one item; a missing adapter
        // counts as 0 items through the elvis operator.
        waitUntil { main.findViewById<RecyclerView>(R.id.events_recycler)?.let { it.isShown && it.adapter?.itemCount ?: 0 > 0 } == true }
    }

    /** Whether an open sheet shows [text]. */
    private fun sheetShows(text: String) = waitUntil {
        // The result of waitUntil is returned to the tests, which assert it as true for offered
        // options and false for options that must not appear.
        ShadowDialog.getShownDialogs().filter { it.isShowing }.any { text in texts(it.window!!.decorView) }
    }

    /**
     * Matches pins on the post's pk JSON element using Gson element equality, then maps each match
     * to the raft it was pinned in.
     */
    private fun pins(title: String) = server.backend.store().all("pins").map { it.asJsonObject }
        .filter { it["post_id"] == server.post(title)["pk"] }.map { it["raft_id"].asInt }

    // Job 120
    @Test
    fun leaderPinsAnEventOfTheRaftsEvents() {
        val main = raftEvents("leo")
        // The returned view is not used; cardView scrolls the list from the top while it searches,
        // before the other card is clicked.
        cardView(main, "Go Puzzle Night")
        cardView(main, "Go Teaching Day").performClick()
        assertTrue(sheetShows(main.getString(R.string.chat_options_pin)))
        tap(main, main.getString(R.string.chat_options_pin))
        waitUntil { pins("Go Teaching Day").isNotEmpty() }
        assertEquals(listOf(14001), pins("Go Teaching Day"))
        showEventsTab(main)
        // Selects the tab again after pinning, then polls until the card's pin icon becomes
        // visible before the final check.
        waitUntil { cardView(main, "Go Teaching Day", id = R.id.pin_icon).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, cardView(main, "Go Teaching Day", id = R.id.pin_icon).visibility)
    }

    @Test
    fun membersDoNotPinEvents() {
        val main = raftEvents("nia")
        cardView(main, "Go Teaching Day").performClick()
        assertTrue(sheetShows(main.getString(R.string.label_report)))
        assertFalse(sheetShows(main.getString(R.string.chat_options_pin)))
    }
}
