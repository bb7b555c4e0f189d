/*
 * Checks a raft's own screens as the app renders them: the front page texts, the separate posts
 * and events tabs, and the info page with muting and leaving. Tests open the raft with openRaft
 * and look for texts with shows. They then read the backend's raft row to confirm mutes and
 * departures.
 */
package com.dorralia.raftr.rafts

import com.dorralia.raftr.TestBackend
import com.dorralia.raftr.fragments.RaftLevelEventsFragment
import com.dorralia.raftr.fragments.RaftPostsFragment
import com.dorralia.raftr.waitFor
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A raft's own pages: the front page, its feeds and its info page. */
@RunWith(RobolectricTestRunner::class)
class RaftPagesTest {

    @get:Rule
    val server = TestBackend()

    // Job 49
    @Test
    fun openRaftFrontPage() {
        val main = server.openRaft("ada@northfield.example", "ada-pass-1", 1)
        // shows matches any visible text that contains the string, so each entry must appear
        // somewhere on the screen or in a dialog over it.
        listOf("Chess Club", "Casual and rated games every week.", "3 members", "Chat", "Events", "Posts", "Channels", "Members")
            .forEach { main.shows(it) }
    }

    // Job 50
    @Test
    fun raftPostsAndEventsFeed() {
        // Ben's Film Society has no image of its own.
        val main = server.openRaft("ben@northfield.example", "ben-pass-2", 10001)
        main.tap("Posts")
        // posts reads only the posts tab's fragment, so a text in the events tab can't satisfy it;
        // each item must stay in its own feed.
        val posts = { textsOf(main.pageOf<RaftPostsFragment>()) }
        waitFor { "Favourite silent films" in posts() }
        assertTrue(posts().toString(), "Favourite silent films" in posts() && "Outdoor movie screening" !in posts())
        main.tap("Events")
        val events = { textsOf(main.pageOf<RaftLevelEventsFragment>()) }
        waitFor { "Outdoor movie screening" in events() }
        assertTrue(events().toString(), "Outdoor movie screening" in events() && "Favourite silent films" !in events())
    }

    // Job 54
    @Test
    fun raftInfoPage() {
        val main = server.openRaft("ada@northfield.example", "ada-pass-1", 1)
        main.tap("Info")
        listOf("All levels welcome.", "Touch-move applies.", "New posts", "All posts", "Leave raft").forEach { main.shows(it) }
        main.tap("Mute notifications")
        // The ?. calls make the wait return false, rather than throw, while muted_until is still
        // absent.
        waitFor { server.raft(1)["muted_until"]?.asJsonObject?.has("1") == true }
        main.shows("Unmute notifications")
    }

    // Job 55
    @Test
    fun leaveRaft() {
        val main = server.openRaft("ada@northfield.example", "ada-pass-1", 1)
        main.tap("Info")
        main.tap("Leave raft")
        main.tap("Yes leave")
        // Leaving removes the key "1", and the page then shows the raft as it now is: the front
        // page test's "3 members" becomes "2 members".
        waitFor { !server.raft(1)["members"].asJsonObject.has("1") }
        assertFalse(server.raft(1)["members"].asJsonObject.has("1"))
        // Back on the raft's page, which shows the raft as it now is.
        main.shows("Join raft")
        main.shows("2 members")
    }
}
