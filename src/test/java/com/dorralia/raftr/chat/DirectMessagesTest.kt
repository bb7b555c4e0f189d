/*
 * Robolectric tests of direct and group conversations and of chat pushes. The push test hands raw
 * data messages to the messaging service, fires the posted notification's Reply and Like actions,
 * and reads the backend rows they write. The UI tests open the app as a seed user, go through
 * Home's Direct messages filter or a conversation's info options, and poll user or message rows
 * until each change lands. The push test needs only a stored session, while the UI tests start the
 * app through openApp.
 */
package com.dorralia.raftr.chat

import android.app.NotificationManager
import android.app.RemoteInput
import android.content.Intent
import android.os.Bundle
import com.dorralia.raftr.R
import com.dorralia.raftr.TestBackend
import com.dorralia.raftr.firebase.NotificationReceiver
import com.dorralia.raftr.firebase.RaftrMessagingService
import com.dorralia.raftr.feeds.waitUntil
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
import com.google.gson.JsonPrimitive
import io.reactivex.disposables.CompositeDisposable
import com.dorralia.raftr.feeds.letTimePass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Direct messages and the pushes of chats. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class DirectMessagesTest {

    @get:Rule
    val server = TestBackend()

    // Job 77
    @Test
    fun replyAndLikeFromThePushNotification() {
        server.storeSession("ada@northfield.example", "ada-pass-1")
        val app = RuntimeEnvironment.getApplication()
        // The url names room 13001 and message 13107, which are where the Reply and Like actions
        // are checked to write.
        val push = JSONObject()
            .put("message", "<strong>Cleo Demo</strong> @ <strong>strategy</strong>: Is the Dragon still on the list?")
            .put("url", "https://northfield.example/room/13001?message=13107")
            .put("notification", 41).put("pk", 41).put("notification_type_name", "chatroom_message")
        Robolectric.setupService(RaftrMessagingService::class.java).onMessageReceived(RemoteMessage(mapOf("data" to push.toString())))
        // Robolectric hands every broadcast to one NotificationReceiver, whose finish clears all the calls it
        // holds (a device gives each broadcast its own): each action's call ends before the next is sent.
        val receiver = shadowOf(app).registeredReceivers.map { it.broadcastReceiver }.filterIsInstance<NotificationReceiver>().single()
        // Reads the receiver's private CompositeDisposable by reflection; callsEnded waits until
        // it holds no calls.
        val calls = NotificationReceiver::class.java.getDeclaredField("compositeSubscription").apply { isAccessible = true }
        fun callsEnded() = assertTrue(waitUntil { (calls.get(receiver) as CompositeDisposable).size() == 0 })
        // The newest notification is the one this push just posted, and its text must be the
        // message body without the sender prefix.
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.last()
        assertEquals("Is the Dragon still on the list?", shown.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString())

        val reply = shown.actions.single { it.title == "Reply" }
        val typed = Intent()
        // Puts the typed text into a blank intent under the RemoteInput reply key; send then
        // merges it into the action's PendingIntent.
        RemoteInput.addResultsToIntent(reply.remoteInputs, typed, Bundle().apply { putCharSequence(RaftrMessagingService.EXTRA_REPLY, "On my way!") })
        reply.actionIntent.send(app, 0, typed)
        waitUntil { server.rows("messages").any { it["text"].asString == "On my way!" } }
        val sent = server.rows("messages").single { it["text"].asString == "On my way!" }
        // The reply must land in room 13001, written by the signed-in user 1.
        assertEquals(13001, sent["chatroom_id"].asInt)
        assertEquals(1, sent["author_id"].asInt)
        callsEnded()

        shown.actions.single { it.title == "Like" }.actionIntent.send()
        waitUntil { server.rows("messages").single { it["pk"].asInt == 13107 }["reactions"].asJsonObject.has("1") }
        // Like must store a heart reaction under key "1" on message 13107.
        assertEquals("❤️", server.rows("messages").single { it["pk"].asInt == 13107 }["reactions"].asJsonObject["1"].asString)
        callsEnded()

        // A direct message's push: the reply goes to the person who wrote.
        val dm = JSONObject().put("message", "<strong>Cleo Demo</strong>: Are you free on Friday?")
            .put("url", "https://northfield.example/messages/direct/3").put("notification", 42).put("pk", 42).put("notification_type_name", "direct_message")
        Robolectric.setupService(RaftrMessagingService::class.java).onMessageReceived(RemoteMessage(mapOf("data" to dm.toString())))
        // Two notifications exist by now, so this one is picked by its text.
        val dmReply = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .single { "Friday" in it.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString() }.actions.single { it.title == "Reply" }
        val dmTyped = Intent()
        RemoteInput.addResultsToIntent(dmReply.remoteInputs, dmTyped, Bundle().apply { putCharSequence(RaftrMessagingService.EXTRA_REPLY, "Yes, after class.") })
        dmReply.actionIntent.send(app, 0, dmTyped)
        waitUntil { server.rows("direct_messages").any { it["text"].asString == "Yes, after class." } }
        val dmSent = server.rows("direct_messages").single { it["text"].asString == "Yes, after class." }
        // A direct message reply is stored in direct_messages, from user 1 to user 3, the user in
        // the push url.
        assertEquals(1, dmSent["sender_id"].asInt)
        assertEquals(3, dmSent["recipient_id"].asInt)
    }

    // Job 78
    @Test
    fun directMessageAPersonFromTheirPush() {
        // This extra opens the direct conversation with user 2, and opening it must mark all of
        // user 2's messages to user 1 as read.
        server.openApp("notification_message" to "2")
        waitToSee("Coming on Friday?")
        waitToSee("Good game yesterday.")
        assertTrue(server.rows("direct_messages").filter { it["sender_id"].asInt == 2 && it["recipient_id"].asInt == 1 }.all { it["read"].asBoolean })

        // The sent text must show in the chat and be stored as sent from user 1 to user 2.
        sendChatText("Yes, I will bring my clock.")
        waitToSee("Yes, I will bring my clock.")
        val sent = server.rows("direct_messages").single { it["text"].asString == "Yes, I will bring my clock." }
        assertEquals(1, sent["sender_id"].asInt)
        assertEquals(2, sent["recipient_id"].asInt)
    }

    // Job 96
    @Test
    fun unreadDirectMessagesBadgeTheHomeTab() {
        val main = server.openApp()
        // The badge is awaited first because it may not exist yet when the screen opens.
        waitUntil { main.binding.bottomNavigationView.getBadge(R.id.homeFragment) != null }
        assertTrue(main.binding.bottomNavigationView.getBadge(R.id.homeFragment)!!.isVisible)

        // Each conversation opened from Home's list of direct messages is read.
        waitToSee("Filter by")
        letTimePass(2)
        tap("Filter by")
        waitToSee("Direct messages")
        tap("Direct messages")
        // For each sender, the unread rows addressed to user 1 must empty once the conversation
        // opens; back then returns to the list for the next name.
        for ((name, pk) in listOf("Ben Example" to 2, "Cleo Demo" to 3)) {
            waitToSee(name)
            tap(name)
            val unread = { server.rows("direct_messages").filter { it["sender_id"].asInt == pk && it["recipient_id"].asInt == 1 && !it["read"].asBoolean } }
            waitUntil { unread().isEmpty() }
            assertEquals(emptyList<Any>(), unread())
            main.onBackPressedDispatcher.onBackPressed()
        }
        // Back in the app, Home has no badge.
        val again = server.openApp()
        letTimePass(2)
        assertEquals(null, again.binding.bottomNavigationView.getBadge(R.id.homeFragment)?.takeIf { it.isVisible })
    }

    // Job 80
    @Test
    fun directMessageOptionsMuteUnmuteReportBlockAndHide() {
        val main = server.openApp("notification_message_room" to "13001")
        val ada = { server.rows("users").single { it["pk"].asInt == 1 } }
        // Long-pressing a channel message offers to message its author; the last wait is for a
        // text of that direct conversation.
        fun openDmWithCleo() {
            waitToSee("Is the Dragon still on the list?")
            viewWithText("Is the Dragon still on the list?").performLongClick()
            waitToSee("Message Cleo")
            tap("Message Cleo")
            waitToSee("Thanks for the welcome post comment!")
        }
        fun option(name: String) {
            letTimePass()
            // Searches breadth-first over the whole view tree of the window holding tab_layout.
            // Each step yields the next level of children, ifEmpty ends the sequence at the
            // leaves, and the first shown info_button is clicked.
            main.findViewById<android.view.View>(R.id.tab_layout).rootView.let { root ->
                generateSequence(listOf(root)) { views -> views.flatMap { (it as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt) } ?: emptyList() }.ifEmpty { null } }
                    .flatten().first { it.id == R.id.info_button && it.isShown }.performClick()
            }
            waitToSee(name)
            tap(name)
        }

        openDmWithCleo()
        option("Mute Cleo")
        waitToSee("1 hour")
        tap("1 hour")
        // Muting for 1 hour must add pk 3 to user 1's muted_dms, and Unmute must remove it.
        waitUntil { ada().has("muted_dms") && ada()["muted_dms"].asJsonArray.contains(JsonPrimitive(3)) }
        option("Unmute Cleo")
        waitUntil { !ada()["muted_dms"].asJsonArray.contains(JsonPrimitive(3)) }

        option("Report")
        // Report starts an activity for result; peek leaves it recorded so the next line can check
        // its report_type extra.
        waitUntil { shadowOf(main).peekNextStartedActivityForResult() != null }
        assertEquals("user", shadowOf(main).nextStartedActivityForResult.intent.getStringExtra("report_type"))

        option("Block")
        waitToSee("Cancel")
        // viewWithText searches the newest window first, so this clicks the Block in the
        // confirmation dialog, whose Cancel was just awaited.
        viewWithText("Block").performClick()
        // Blocking must add pk 3 to blocked, and OK then closes the notice.
        waitUntil { ada()["blocked"].asJsonArray.contains(JsonPrimitive(3)) }
        waitToSee("OK")
        tap("OK")

        // The conversation is opened again from the channel message before it is hidden.
        openDmWithCleo()
        option("Hide conversation")
        waitToSee("Cancel")
        tap("Hide")
        // Hiding must add pk 3 to hidden_conversations.
        waitUntil { ada().has("hidden_conversations") && ada()["hidden_conversations"].asJsonArray.contains(JsonPrimitive(3)) }
        assertTrue(ada()["hidden_conversations"].asJsonArray.contains(JsonPrimitive(3)))
    }

    // Job 79
    @Test
    fun startAGroupConversationWithTwoPeople() {
        // Opened as the seed user that openApp maps to pk 6, who starts a group with users 1 and
        // 2.
        server.openApp(`as` = "gus")
        waitToSee("Filter by")
        letTimePass(2)
        tap("Filter by")
        waitToSee("Direct messages")
        tap("Direct messages")
        waitToSee("Start a conversation")
        tap("Start a conversation")
        for (name in listOf("Ada Sample", "Ben Example")) {
            waitToSee(name)
            // The name's text view is either the ListView item or sits one level inside it;
            // performItemClick with the item's position selects that person.
            val row = viewsWithText(name).first { it.parent is android.widget.ListView || it.parent?.parent is android.widget.ListView }
            val item = if (row.parent is android.widget.ListView) row else row.parent as android.view.View
            val list = item.parent as android.widget.ListView
            list.performItemClick(item, list.getPositionForView(item), 0)
            letTimePass()
        }
        tap("Message group")
        // The group is a chatroom with no raft_id whose members are exactly 6, 1 and 2;
        // singleOrNull stays null until it is created.
        val group = { server.rows("chatrooms").singleOrNull { !it.has("raft_id") && it["members"].asJsonArray.map { m -> m.asInt }.toSet() == setOf(6, 1, 2) } }
        waitUntil { group() != null }
        letTimePass(2)
        sendChatText("Chess on Friday, both of you?")
        waitUntil { server.rows("messages").any { it["text"].asString == "Chess on Friday, both of you?" } }
        // The message must be stored in that new group, matched by the group's pk.
        assertEquals(group()!!["pk"].asInt, server.rows("messages").single { it["text"].asString == "Chess on Friday, both of you?" }["chatroom_id"].asInt)
    }
}
