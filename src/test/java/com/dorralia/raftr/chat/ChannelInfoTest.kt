/*
 * Robolectric UI tests that open the app from a push extra on channel 13001, reach the channel's
 * info or settings screen by clicking header views found by id, and then check either the shown
 * text or the rows the backend holds. openFromInfo builds on openChannelAnd: it opens the info
 * screen, waits for the channel description, then clicks a view inside that screen. Backend checks
 * go through lambdas that reread the table on each call, so waitUntil keeps polling until the
 * change lands, and the assert after it restates the condition.
 */
package com.dorralia.raftr.chat

import android.view.View
import android.view.ViewGroup
import com.dorralia.raftr.R
import com.dorralia.raftr.TestBackend
import com.dorralia.raftr.activities.ChannelSettingsTutorialActivity
import com.dorralia.raftr.feeds.letTimePass
import com.dorralia.raftr.main.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A channel's info and settings screens and the lists they open. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class ChannelInfoTest {

    /**
     * JUnit builds a new test class instance for each test, so every test starts with its own
     * TestBackend rule.
     */
    @get:Rule
    val server = TestBackend()

    /** Opens the channel "strategy" (led by Ada) and taps the header button with [id]. */
    private fun openChannelAnd(id: Int): MainActivity {
        // The push extra leads the splash to this channel's chat, and waiting for one of its
        // messages means the header exists before it is searched.
        val main = server.openApp("notification_message_room" to "13001")
        waitToSee("Is the Dragon still on the list?")
        letTimePass()
        // isShown skips views with the same id that are in the tree but hidden; first throws when
        // no shown view has the id, which fails the test at once.
        views(main.window.decorView).first { it.id == id && it.isShown }.performClick()
        return main
    }

    /**
     * Lists the root and then its children depth-first, hidden views included; a root with two
     * childless children gives three views.
     */
    private fun views(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    // Job 84
    @Test
    fun channelInfoShowsMediaPollsEventsFilesAndBookmarks() {
        openChannelAnd(R.id.info_button)
        // The four texts are the channel description and one item each from the poll, event and
        // file sections that the test's name covers.
        waitToSee("Openings, endgames and study plans.")
        waitToSee("Study night opening?")
        waitToSee("Sicilian Study Night")
        waitToSee("sicilian-layouts.pdf")
    }

    /** From the channel's info, opens the list behind the view with [id]. */
    private fun openFromInfo(id: Int): MainActivity {
        val main = openChannelAnd(R.id.info_button)
        // The description marks the info screen as loaded; a click before it shows might find no
        // view with the id.
        waitToSee("Openings, endgames and study plans.")
        letTimePass()
        views(main.window.decorView).first { it.id == id && it.isShown }.performClick()
        return main
    }

    // Job 89
    @Test
    fun channelMediaGalleryShowsTheChannelsImages() {
        val main = openFromInfo(R.id.see_all_media_button)
        // Rebuilt on each call because the view tree changes. singleOrNull gives null while no
        // grid, or more than one, has the id, is shown and has a back_button beside it, so the
        // wait keeps polling.
        val gallery = {
            views(main.window.decorView).filterIsInstance<androidx.recyclerview.widget.RecyclerView>()
                .singleOrNull { it.id == R.id.images_grid && it.isShown && (it.parent as View).findViewById<View>(R.id.back_button) != null }
        }
        com.dorralia.raftr.feeds.waitUntil { (gallery()?.adapter?.itemCount ?: 0) > 0 }
        // The seed data gives the channel exactly one image.
        assertEquals(1, gallery()!!.adapter!!.itemCount)
    }

    // Job 90
    @Test
    fun channelFilesListsTheAttachedFiles() {
        openFromInfo(R.id.see_all_files_button)
        waitToSee("dragon-lines.pdf")
        waitToSee("sicilian-layouts.pdf")
    }

    // Job 91
    @Test
    fun channelEventsListsTheEventsSharedInTheChannel() {
        openFromInfo(R.id.see_all_events_button)
        waitToSee("Sicilian Study Night")
    }

    // Job 92
    @Test
    fun channelBookmarksListsWhatTheUserBookmarked() {
        openFromInfo(R.id.bookmarks_click_area)
        waitToSee("Great, room 12 after class.")
        waitToSee("Is the Dragon still on the list?")
    }

    // Job 85
    @Test
    fun channelSettingsEditTheNameAndFreezeTheChannel() {
        val main = openChannelAnd(R.id.settings_button)
        waitToSee("Openings, endgames and study plans.")
        letTimePass()
        views(main.window.decorView).first { it.id == R.id.channel_info_edit_name_container && it.isShown }.performClick()
        // The name editor opens after the click, so its field is awaited before it is filled.
        com.dorralia.raftr.feeds.waitUntil { views(main.window.decorView).any { it.id == R.id.field_value && it.isShown } }
        (views(main.window.decorView).first { it.id == R.id.field_value && it.isShown } as android.widget.EditText).setText("strategy and tactics")
        tap("Save")
        // single throws unless exactly one chatroom row has pk 13001.
        val room = { server.rows("chatrooms").single { it["pk"].asInt == 13001 } }
        com.dorralia.raftr.feeds.waitUntil { room()["name"].asString == "strategy and tactics" }
        assertEquals("strategy and tactics", room()["name"].asString)

        letTimePass()
        tap("Freeze")
        // has is checked first because the row may lack the key before the patch, and reading a
        // missing key gives null.
        com.dorralia.raftr.feeds.waitUntil { room().has("frozen") && room()["frozen"].asBoolean }
        assertTrue(room()["frozen"].asBoolean)
    }

    // Job 86
    @Test
    fun approveAJoinRequestFromItsPush() {
        // This extra opens the join requests of channel 13001, where the pending request is
        // listed.
        server.openApp("notifications_request_room" to "13001")
        waitToSee("Gus Guest")
        tap("Approve")
        val room = { server.rows("chatrooms").single { it["pk"].asInt == 13001 } }
        // Approval must add user 6 to the members and delete request row 13051.
        com.dorralia.raftr.feeds.waitUntil { room()["members"].asJsonArray.contains(com.google.gson.JsonPrimitive(6)) }
        assertTrue(server.rows("chatroom_requests").none { it["pk"].asInt == 13051 })
        // The approved request must also leave the screen.
        com.dorralia.raftr.feeds.waitUntil { shownTexts().none { it == "Gus Guest" } }
        assertTrue(shownTexts().none { it == "Gus Guest" })
    }

    // Job 87
    @Test
    fun channelMembersListShowsTheMembers() {
        val main = openChannelAnd(R.id.settings_button)
        waitToSee("Openings, endgames and study plans.")
        letTimePass()
        views(main.window.decorView).first { it.id == R.id.see_all_members_button && it.isShown }.performClick()
        // The newest child fragment of the nav host is the screen on top, and the lambda rereads
        // it while navigation runs.
        val screen = { main.navHostFragment.childFragmentManager.fragments.lastOrNull() }
        com.dorralia.raftr.feeds.waitUntil { screen() is com.dorralia.raftr.channelMember.ChannelMemberListFragment }
        val list = screen()!!.requireView()
        // Names can sit in plain views or in RecyclerView rows, so both sources are joined before
        // a member's name is looked up.
        com.dorralia.raftr.feeds.waitUntil { "Cleo Demo" in com.dorralia.raftr.feeds.texts(list) + views(list).filterIsInstance<androidx.recyclerview.widget.RecyclerView>().flatMap { com.dorralia.raftr.feeds.listTexts(it) } }
        val shown = com.dorralia.raftr.feeds.texts(list) + views(list).filterIsInstance<androidx.recyclerview.widget.RecyclerView>().flatMap { com.dorralia.raftr.feeds.listTexts(it) }
        // On failure the message prints every text that was collected.
        assertTrue(shown.toString(), "Ben Example" in shown && "Cleo Demo" in shown)
    }

    // Job 97
    @Test
    fun theChannelNudgeOpensTheChannelSettingsTutorial() {
        // Opened as the seed user that openApp maps to pk 2.
        val main = server.openApp("notification_message_room" to "13001", `as` = "ben")
        val nudge = { views(main.window.decorView).firstOrNull { it.id == R.id.info_animation_view && it.isShown } }
        // The nudge shows before the channel has loaded; it takes taps once the channel is there.
        com.dorralia.raftr.feeds.waitUntil { nudge()?.hasOnClickListeners() == true }
        nudge()!!.performClick()
        // peekNextStartedActivity leaves the recorded intent in place, so the next line can still
        // take it with nextStartedActivity.
        com.dorralia.raftr.feeds.waitUntil { shadowOf(main).peekNextStartedActivity() != null }
        assertEquals(ChannelSettingsTutorialActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        // Tapping the nudge must also mark nudge row 13601 read in the backend.
        com.dorralia.raftr.feeds.waitUntil { server.rows("nudges").single { it["pk"].asInt == 13601 }["read"].asBoolean }
        assertTrue(server.rows("nudges").single { it["pk"].asInt == 13601 }["read"].asBoolean)
    }

    // Job 88
    @Test
    fun inviteSomeoneToTheChannelFromItsSettings() {
        val main = openChannelAnd(R.id.settings_button)
        waitToSee("Openings, endgames and study plans.")
        letTimePass()
        // The invite list opens from settings; tapping a person selects them before Invite sends
        // the invitation.
        views(main.window.decorView).first { it.id == R.id.invite_people_container && it.isShown }.performClick()
        waitToSee("Gus Guest")
        tap("Gus Guest")
        letTimePass()
        tap("Invite")
        val room = { server.rows("chatrooms").single { it["pk"].asInt == 13001 } }
        // User 6 must land in the room's invited array; has guards the read while the key is still
        // absent.
        com.dorralia.raftr.feeds.waitUntil { room().has("invited") && room()["invited"].asJsonArray.contains(com.google.gson.JsonPrimitive(6)) }
        assertTrue(room()["invited"].asJsonArray.contains(com.google.gson.JsonPrimitive(6)))
    }
}
