/*
 * Robolectric tests of the channel lists on Home and inside a raft. Each test opens the app, finds
 * a channel row by its shown name, acts on it through its long-press sheet or its join button, and
 * polls the backend row until the change lands. room rereads the chatrooms table on each call, so
 * waitUntil conditions built on it see fresh data. channelOptions and joinButtonOf both climb from
 * the text view that shows a channel's name to the row around it.
 */
package com.dorralia.raftr.chat

import com.dorralia.raftr.TestBackend
import com.dorralia.raftr.rotateClosesTheSheet
import com.dorralia.raftr.feeds.letTimePass
import com.dorralia.raftr.feeds.waitUntil
import com.google.gson.JsonPrimitive
import com.dorralia.raftr.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The channel lists: Home's raft channels and a raft's channels, and what their options change. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class ChannelListsTest {

    @get:Rule
    val server = TestBackend()

    /**
     * single throws unless exactly one row has the given pk.
     */
    private fun room(pk: Int) = server.rows("chatrooms").single { it["pk"].asInt == pk }

    /** Home, filtered to the raft channels the user is in. */
    private fun openHomeChannels() = server.openApp().also {
        // Home's feed is awaited first so that the filter control exists; after Raft channels is
        // chosen, the strategy row confirms the filtered list.
        waitToSee("Board 3 is free tonight.")
        tap("Filter by")
        waitToSee("Raft channels")
        tap("Raft channels")
        waitToSee("strategy")
    }

    private fun channelOptions(name: String, option: String? = null) {
        // Walks up from each text view showing the name until it reaches a long-clickable
        // ancestor, stopping at the top view; the first text view that has such an ancestor wins.
        fun row() = viewsWithText(name).firstNotNullOfOrNull { v -> generateSequence(v) { it.parent as? android.view.View }.firstOrNull { it.isLongClickable } }
        waitUntil { row() != null }
        row()!!.performLongClick()
        // With no option, the sheet is only opened and its Channel info entry awaited, and the
        // sheet is left open for the caller.
        waitToSee(option ?: "Channel info")
        option?.let(::tap)
    }

    // Job 93
    @Test
    fun muteAndUnmuteAChannelFromHomesList() {
        val main = openHomeChannels()
        channelOptions("strategy", "Mute strategy")
        waitToSee("For 8 hours")
        tap("For 8 hours")
        // Muting stores a muted object keyed by the user's pk as a string, here "1"; has guards
        // the read before the key exists.
        waitUntil { room(13001).has("muted") && room(13001)["muted"].asJsonObject.has("1") }
        assertTrue(room(13001)["muted"].asJsonObject.has("1"))
        letTimePass()

        // Reopening the sheet now offers Unmute, and tapping it removes key "1".
        channelOptions("strategy", "Unmute strategy")
        waitUntil { !room(13001)["muted"].asJsonObject.has("1") }
        assertFalse(room(13001)["muted"].asJsonObject.has("1"))
        channelOptions("strategy")
        assertTrue(rotateClosesTheSheet(main, "Channel info"))
    }

    // Job 94
    @Test
    fun leaveAChannelFromHomesList() {
        openHomeChannels()
        channelOptions("puzzles", "Leave channel")
        waitToSee("Leave channel?")
        tap("Leave")
        // Leaving must remove user 1 from channel 13003's members, and the channel's name must
        // vanish from every window.
        waitUntil { !room(13003)["members"].asJsonArray.contains(JsonPrimitive(1)) }
        assertFalse(room(13003)["members"].asJsonArray.contains(JsonPrimitive(1)))
        waitUntil { shownTexts().none { it == "puzzles" } }
        assertFalse(shownTexts().toString(), "puzzles" in shownTexts())
    }

    // Job 95
    @Test
    fun markAChannelAsReadFromHomesList() {
        openHomeChannels()
        channelOptions("strategy", "Mark as read")
        // Mark as read must add user 1 to seen_by on every message of channel 13001.
        val channelMessages = { server.rows("messages").filter { it["chatroom_id"].asInt == 13001 } }
        waitUntil { channelMessages().all { it["seen_by"].asJsonArray.contains(JsonPrimitive(1)) } }
        assertTrue(channelMessages().all { it["seen_by"].asJsonArray.contains(JsonPrimitive(1)) })
    }

    /** The join button of the channel row that shows [name]. */
    private fun joinButtonOf(name: String): android.view.View {
        // findViewById on each ancestor searches that ancestor's whole subtree, so the nearest
        // ancestor holding a tv_join_button yields the row's own button; firstNotNullOf throws if
        // none is found.
        return viewsWithText(name).firstNotNullOf { v ->
            generateSequence(v) { it.parent as? android.view.View }.firstNotNullOfOrNull { it.findViewById<android.view.View>(com.dorralia.raftr.R.id.tv_join_button) }
        }
    }

    // Job 81
    @Test
    fun browseARaftsChannelsJoinAPublicOneAndAskToJoinAPrivateOne() {
        server.openApp("notification_raft" to "1")
        waitToSee("Highlights")
        tap("Channels")
        waitToSee("tournaments")
        waitToSee("coaches")
        // Channel 2's join button adds user 1 to its members at once.
        joinButtonOf("tournaments").performClick()
        waitUntil { room(2)["members"].asJsonArray.contains(JsonPrimitive(1)) }
        assertTrue(room(2)["members"].asJsonArray.contains(JsonPrimitive(1)))

        joinButtonOf("coaches").performClick()
        // For channel 13002 the join creates a request row instead; singleOrNull is null before
        // the request exists and null again after it is cancelled.
        val request = { server.rows("chatroom_requests").singleOrNull { it["chatroom_id"].asInt == 13002 && it["user_id"].asInt == 1 } }
        waitUntil { request() != null }
        assertFalse(room(13002)["members"].asJsonArray.contains(JsonPrimitive(1)))
        // The button's text turns to Cancel request once the request is stored, and clicking it
        // again asks for confirmation.
        waitUntil { (joinButtonOf("coaches") as android.widget.TextView).text == "Cancel request" }
        joinButtonOf("coaches").performClick()
        waitToSee("Yes")
        tap("Yes")
        waitUntil { request() == null }
        assertTrue(request() == null)
    }

    // Job 82
    @Test
    fun joinAChannelFoundThroughTheChannelsSearch() {
        // Opened as the seed user that openApp maps to pk 13010, whose pk the join must add to
        // channel 2.
        server.openApp(`as` = "dara")
        waitToSee("Find channels")
        tap("Discover")
        waitToSee("tournaments")
        tap("tournaments")
        waitToSee("Chess Club")
        tap("Join")
        waitUntil { room(2)["members"].asJsonArray.contains(JsonPrimitive(13010)) }
        assertTrue(room(2)["members"].asJsonArray.contains(JsonPrimitive(13010)))
        // Then into its chat, which she reads without an error.
        waitToSee("Chess tournament brackets are out.")
        assertFalse(shownTexts().toString(), "Oops!" in shownTexts())
    }

    // Job 83
    @Test
    fun createAChannelFromARaftsChannels() {
        val main = server.openApp("notification_raft" to "1", `as` = "ben")
        waitToSee("Highlights")
        tap("Channels")
        waitToSee("Create a channel")
        tap("Create a channel")
        waitUntil { main.findViewById<android.widget.EditText>(R.id.channel_name)?.isShown == true }
        // Without a name Create starts off, as the composer's own check leaves it.
        assertFalse(main.findViewById<android.view.View>(R.id.create).isEnabled)
        main.findViewById<android.widget.EditText>(R.id.channel_name).setText("openings")
        letTimePass()
        main.findViewById<android.view.View>(R.id.create).performClick()
        // The new row is found by its name; it must belong to raft 1 and list its creator, pk 2,
        // as a member.
        waitUntil { server.rows("chatrooms").any { it["name"].asString == "openings" } }

        val created = server.rows("chatrooms").single { it["name"].asString == "openings" }
        assertEquals(1, created["raft_id"].asInt)
        assertTrue(created["members"].asJsonArray.contains(JsonPrimitive(2)))
    }
}
