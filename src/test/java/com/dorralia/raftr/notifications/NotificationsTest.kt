/*
 * Checks the notifications list and the prompts over Home in the running app: filtering by
 * category, marking all read, managing a row's category, opening each kind of notification, the
 * alert message at start and the notifications nudge. openNotifications opens Home, waits for its
 * feed, then opens the bell's list. unviewed counts the store's rows still unviewed for member 1
 * in one community, so the mark-all step can be checked per community. One test reaches into the
 * backend's store through reflection to add a message-request notification before the app opens.
 */
package com.dorralia.raftr.notifications

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.R
import com.dorralia.raftr.TestBackend
import com.dorralia.raftr.rotateClosesTheSheet
import com.dorralia.raftr.activities.NotificationsTutorialActivity
import com.dorralia.raftr.api.RaftrApiService
import com.dorralia.raftr.feeds.allTexts
import com.dorralia.raftr.feeds.assertShown
import com.dorralia.raftr.feeds.closeMain
import com.dorralia.raftr.feeds.letTimePass
import com.dorralia.raftr.feeds.openMain
import com.dorralia.raftr.feeds.tap
import com.dorralia.raftr.feeds.texts
import com.dorralia.raftr.feeds.waitUntil
import com.dorralia.raftr.follow
import com.dorralia.raftr.main.ui.MainActivity
import com.dorralia.raftr.stubs.backend.Store
import com.google.gson.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {

    @get:Rule
    val server = TestBackend()

    @After
    fun close() = closeMain()

    /** Ada's Home, then the header's bell: her notifications. */
    private fun openNotifications(): MainActivity {
        val main = openMain(server)
        assertShown(main, "Board 3 is free tonight.")
        main.findViewById<View>(R.id.notifications_container).performClick()
        // Waiting for a known row confirms the list has loaded before the caller acts on it.
        assertShown(main, "Ben Example . commented on Friday Blitz Night")
        return main
    }

    /**
     * Counts rows with user_id 1 in the given community whose viewed flag is false.
     */
    private fun unviewed(community: Int) = server.backend.store().all("notifications").map { it.asJsonObject }
        .count { it["user_id"].asInt == 1 && it["community_id"].asInt == community && !it["viewed"].asBoolean }

    // Job 167
    @Test
    fun notificationsListFilteredByCategoryAndMarkedAllRead() {
        val main = openNotifications()
        val texts = allTexts(main)
        // Both the Earlier section and an older row must show; the message on failure is all the
        // texts.
        assert("Earlier" in texts && "Northfield College . Campus closed on Monday" in texts) { texts }
        tap(main, "All updates")
        tap(main, "Raft updates")
        // The Raft updates filter hides the comment notification.
        assert(waitUntil { "Ben Example . commented on Friday Blitz Night" !in allTexts(main) }) { allTexts(main) }
        assertShown(main, "Robotics Lab . has a new event")
        tap(main, "Mark all as read")
        letTimePass(7)
        assertEquals(0, unviewed(1))
        // Community 1 drops to 0 unviewed while community 2 keeps 2, so marking all read left
        // community 2's rows unviewed.
        assertEquals(2, unviewed(2))
        // A row's options manage its category (jobs 167 and 172): the follow's, people interactions.
        tap(main, "Raft updates")
        assertShown(main, "Ben Example . started following you")
        // Collects the attached child views of both the new and the earlier lists; single fails if
        // the follow row shows in neither or in more than one.
        val row = listOf(R.id.notifications_new_recycler, R.id.notifications_earlier_recycler)
            .flatMap { id -> main.findViewById<RecyclerView>(id).let { rv -> (0 until rv.childCount).map(rv::getChildAt) } }
            .single { "Ben Example . started following you" in texts(it) }
        row.findViewById<View>(R.id.action_icon).performClick()
        // The menu entry names the category by its raw type name, new_follower.
        tap(main, "Manage new_follower notifications")
        assertShown(main, "New followers")
        tap(main, "New followers")
        letTimePass(1)
        val followers = server.backend.store().all("notification_preferences").map { it.asJsonObject }.single { it["pk"].asInt == 18211 }
        // Toggling New followers stores 0 under key "1" of preference 18211.
        assertEquals(0, followers["values"].asJsonObject["1"].asInt)
        // Back on the list, its back arrow leaves it for Home.
        main.onBackPressedDispatcher.onBackPressed()
        assertShown(main, "Ben Example . started following you")
        main.findViewById<View>(R.id.notifications_back).performClick()
        assertShown(main, "Board 3 is free tonight.")
        assert("Mark all as read" !in allTexts(main)) { allTexts(main) }
    }

    // Job 168
    @Test
    fun openingANotificationShowsWhatItIsAbout() {
        // Ben, a leader of Chess Club, removes Ada's post there.
        server.storeSession("ben@northfield.example", "ben-pass-2")
        // Post 11003 is removed as the second member, with a reason that later appears in the
        // notification text.
        RaftrApiService.getInstance().removePost(11003, mapOf("reason" to "Off topic", "remove_parent" to false)).blockingFirst()
        // Cleo asks to message Ada: the link to her message requests carries no id.
        val rows = Store::class.java.getDeclaredMethod("rows", String::class.java).apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST") val notifications = rows.invoke(server.backend.store(), "notifications") as MutableList<JsonObject>
        // A deep copy of row 18001 leaves the original untouched; the copy gets pk 18090, the
        // new_message_request type and a url with no id.
        notifications += notifications.single { it["pk"].asInt == 18001 }.deepCopy().apply {
            addProperty("pk", 18090)
            addProperty("message", "<strong>Cleo Demo</strong> . wants to message you")
            addProperty("notification_type_name", "new_message_request")
            addProperty("url", "https://northfield.example/messages/requests")
        }
        val main = openNotifications()
        // Taps a row, waits for its target text and for the loading overlay to hide, then goes
        // back and waits for the list again.
        fun opens(row: String, shown: String) {
            tap(main, row)
            assertShown(main, shown)
            assert(waitUntil { main.binding.progressOverlay.visibility == View.GONE }) { "the loading overlay stays up" }
            main.onBackPressedDispatcher.onBackPressed()
            assertShown(main, "Mark all as read")
        }
        opens("Chess Club . removed your post Looking for a study partner: Off topic", "Post removed")
        opens("Ben Example . started following you", "Runs the chess club.")
        opens("Chess Club . accepted your request to join", "Casual and rated games every week.")
        tap(main, "Cleo Demo . wants to message you")
        // Tapping the message request leaves the list on screen, since its link carries no id.
        assertShown(main, "Mark all as read")
        tap(main, "Ben Example . commented on Friday Blitz Night")
        assertShown(main, "I'll bring a clock.")
        val opened = server.backend.store().all("notifications").map { it.asJsonObject }.single { it["pk"].asInt == 18001 }
        // Opening notification 18001 marks it both clicked and viewed.
        assert(opened["clicked"].asBoolean && opened["viewed"].asBoolean) { opened }
    }

    // Job 169
    @Test
    fun alertMessagesShowAtStartAndCountAsRead() {
        val main = openMain(server)
        assertShown(main, "Library hours change")
        assertShown(main, "The library closes at 8 pm this week.")
        val alert = server.backend.store().all("alert_messages").map { it.asJsonObject }.single { it["id"].asString == "a1" }
        // Once shown at start, the alert's read_by holds just member 1.
        assertEquals("[1]", alert["read_by"].toString())
        assertTrue(rotateClosesTheSheet(main, "Library hours change"))
    }

    // Job 188
    @Test
    fun notificationsNudgeOpensTheTutorialAndCountsAsRead() {
        val main = openMain(server)
        val nudge = main.findViewById<View>(R.id.notifications_animation_view)
        assertShown(main, "Board 3 is free tonight.")
        // The nudge is awaited only after the feed has loaded.
        assert(waitUntil { nudge.isShown }) { "the notifications nudge doesn't show" }
        nudge.performClick()
        follow(main, NotificationsTutorialActivity::class.java)
        // Opening the tutorial marks nudge 1 as read.
        assert(waitUntil { server.backend.store().all("nudges").map { it.asJsonObject }.single { it["pk"].asInt == 1 }["read"].asBoolean })
    }
}
