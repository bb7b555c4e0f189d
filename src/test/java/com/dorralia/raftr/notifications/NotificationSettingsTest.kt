/*
 * Exercises the notification settings screens in the running app against a TestBackend. The tests
 * cover the email digest and mute-all rows, a category's toggles and choices, the read-only
 * essential list, a raft's own setting through the memberships page, muted chats and direct
 * messages, channel bundling, and the troubleshooting report. openSettings walks from Home through
 * the bell to the settings screen, and adaValue reads the saved preference back from the backend,
 * so each tap is checked against what was stored. Sheets left open are checked with
 * rotateClosesTheSheet, and closeMain ends each test.
 */
package com.dorralia.raftr.notifications

import android.view.View
import com.dorralia.raftr.R
import com.dorralia.raftr.TestBackend
import com.dorralia.raftr.rotateClosesTheSheet
import com.dorralia.raftr.api.RaftrApiService
import com.dorralia.raftr.api.entities.body.MuteAllNotificationsData
import com.dorralia.raftr.feeds.allTexts
import com.dorralia.raftr.feeds.assertShown
import com.dorralia.raftr.feeds.closeMain
import com.dorralia.raftr.feeds.letTimePass
import com.dorralia.raftr.feeds.openMain
import com.dorralia.raftr.feeds.tap
import com.dorralia.raftr.feeds.waitUntil
import com.dorralia.raftr.firebase.RaftrMessagingService
import com.dorralia.raftr.main.ui.MainActivity
import com.dorralia.raftr.rafts.openRaft
import com.dorralia.raftr.rafts.started
import com.dorralia.raftr.repository.chatRooms.ChatRoomsRepository
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.JsonObject
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NotificationSettingsTest {

    @get:Rule
    val server = TestBackend()

    @After
    fun close() = closeMain()

    /** Ada's Home, the bell, then the list's settings: the notification settings. */
    private fun openSettings(main: MainActivity = openMain(server)): MainActivity {
        // Waits for a Home feed text first, so the bell is on screen before it is clicked.
        assertShown(main, "Board 3 is free tonight.")
        main.findViewById<View>(R.id.notifications_container).performClick()
        assertShown(main, "Mark all as read")
        main.findViewById<View>(R.id.notifications_settings).performClick()
        assertShown(main, "Content interactions")
        return main
    }

    /** What the backend holds as Ada's value of one preference, or null when she set none. */
    private fun adaValue(preferencePk: Int): JsonObject? = server.backend.store().all("notification_preferences")
        .map { it.asJsonObject }.single { it["pk"].asInt == preferencePk }.let { it["values"]?.asJsonObject }

    // Job 171
    @Test
    fun notificationSettingsSetTheDigestAndMuteAll() {
        val main = openSettings()
        assertShown(main, "Get notifications by email at ada@northfield.example")
        main.findViewById<View>(R.id.digest_clickable_area).performClick()
        // A tick of time lets the sheet appear before an option is tapped.
        letTimePass(1)
        tap(main, "Daily")
        assertShown(main, "Frequency")
        // Choosing Daily stores 3 under key "1" of preference 18203.
        assertEquals(3, adaValue(18203)!!["1"].asInt)
        main.findViewById<View>(R.id.digest_value).performClick()
        letTimePass(1)
        assertTrue(rotateClosesTheSheet(main, "Daily"))

        // The default argument calls openMain again, so this part runs on a new activity rather
        // than main.
        val again = openSettings()
        again.findViewById<View>(R.id.mute_all_notifications_container).performClick()
        letTimePass(1)
        tap(again, "Forever")
        letTimePass(1)
        // Choosing Forever stores 4 under key "1" of preference 18201.
        assertEquals(4, adaValue(18201)!!["1"].asInt)
        assertShown(again, again.getString(R.string.muted_notifications))
        // Unmuted, then the mute sheet open again as the device turns.
        again.findViewById<View>(R.id.mute_all_notifications_container).performClick()
        // Any value other than 4 ends the wait, so this only checks that the mute was lifted, not
        // which value replaced it.
        assertTrue(waitUntil { adaValue(18201)!!["1"].asInt != 4 })
        letTimePass(1)
        again.findViewById<View>(R.id.mute_all_notifications_container).performClick()
        letTimePass(1)
        assertTrue(rotateClosesTheSheet(again, "Forever"))
    }

    // Job 172
    @Test
    fun editPreferenceCategoryTogglesAndChooses() {
        val main = openSettings()
        tap(main, "Content interactions")
        assertShown(main, "Comments on your posts")
        tap(main, "Comments on your posts")
        letTimePass(1)
        // A toggle tap on the category's entry stores 0 for preference 18206.
        assertEquals(0, adaValue(18206)!!["1"].asInt)
        tap(main, "Reactions")
        tap(main, "Daily summary")
        letTimePass(1)
        // Choosing Daily summary for Reactions stores 2 for preference 18207.
        assertEquals(2, adaValue(18207)!!["1"].asInt)
        assertShown(main, "Daily summary")
    }

    // Job 173
    @Test
    fun essentialNotificationsAreListedReadOnly() {
        val main = openSettings()
        tap(main, "Essential notifications")
        assertShown(main, "Password changes")
        tap(main, "Account deletion")
        letTimePass(1)
        // The ?. chain gives null both when the values object is absent and when it has no key
        // "1", so either case passes.
        assertEquals(null, adaValue(18205)?.get("1"))
    }

    // Job 174
    @Test
    fun membershipsSettingsEditARaftsOwnSetting() {
        // Reads raft 1's preference_values entry "1:12001", or null when the object or the key is
        // absent.
        fun newPosts() = server.backend.store().all("rafts").map { it.asJsonObject }.first { it["pk"].asInt == 1 }
            .getAsJsonObject("preference_values")?.get("1:12001")?.asInt
        // Ada never changed Chess Club's "New posts": it isn't muted. She turns it off there.
        val main = server.openRaft("ada@northfield.example", "ada-pass-1", 1)
        tap(main, "Info")
        tap(main, "New posts")
        assertShown(main, main.getString(R.string.mute_name, "New posts"))
        tap(main, "Off")
        // Off stores 1 for that raft's entry.
        assertTrue(waitUntil { newPosts() == 1 })
        // The setting's screen closes itself once the answer arrives; then back leaves Info and the raft.
        val muteLabel = main.getString(R.string.mute_name, "New posts")
        assertTrue(waitUntil { muteLabel !in allTexts(main) })
        // Back on Home, her memberships' settings show it muted; unmuting stores "All posts".
        repeat(2) { main.onBackPressedDispatcher.onBackPressed(); letTimePass(1) }
        openSettings(main)
        tap(main, "Your memberships")
        assertShown(main, "Raft announcements")
        tap(main, "Chess Club")
        assertShown(main, main.getString(R.string.muted_format, "New posts"))
        main.findViewById<View>(R.id.mute_all_notifications_container).performClick()
        // Clicking the mute container unmutes the raft's setting, storing 2, and the row then
        // reads All posts.
        assertTrue(waitUntil { newPosts() == 2 })
        assertShown(main, "All posts")
    }

    // Job 175
    @Test
    fun messagesSettingsListMutedChatsAndToggleDirectMessages() {
        server.storeSession("ada@northfield.example", "ada-pass-1")
        // State is seeded through the API before the app opens: direct messages with user 2 are
        // muted with no end, and channel 1's preference 18301 is set to 2.
        RaftrApiService.getInstance().muteAllNotificationsOnDMs("2", MuteAllNotificationsData(null)).blockingFirst()
        runBlocking { GlobalContext.get().get<ChatRoomsRepository>().editChannelPreference("1", 18301, 2, null) }
        val main = openSettings()
        tap(main, "Messages")
        assertShown(main, "Ben Example")
        assertShown(main, "Mentions only")
        tap(main, "Direct messages")
        letTimePass(1)
        // The Direct messages toggle stores 0 for preference 18208.
        assertEquals(0, adaValue(18208)!!["1"].asInt)
    }

    // Job 176
    @Test
    fun channelNotificationsBundledFromTheRaftsInfo() {
        val main = server.openRaft("ada@northfield.example", "ada-pass-1", 1)
        // Info opens as the app goes to the background: the page's answers come before it starts.
        val app = started.last().pause()
        main.findViewById<View>(R.id.raft_info_button).performClick()
        app.stop()
        letTimePass(1)
        app.restart().resume()
        tap(main, "Channel messages")
        tap(main, "Bundle notifications")
        tap(main, "Up to 50 an hour")
        tap(main, main.getString(R.string.yes_im_sure))
        letTimePass(1)
        val room = server.backend.store().all("chatrooms").map { it.asJsonObject }.first { it["pk"].asInt == 1 }
        // Up to 50 an hour stores 4 under "1:18301" in chatroom 1's values.
        assertEquals(4, room["values"].asJsonObject["1:18301"].asInt)
        tap(main, "Channel messages")
        tap(main, "Bundle notifications")
        assertTrue(rotateClosesTheSheet(main, "Up to 50 an hour"))
    }

    // Job 177
    @Test
    fun troubleshootingRunsItsChecksAndSendsTheReport() {
        val main = openSettings()
        tap(main, "Troubleshoot")
        assertShown(main, main.getString(R.string.waiting_for_test_notification))
        // Returns the first outbox row of the given kind, or null when none has been queued.
        fun outbox(kind: String) = server.backend.store().all("outbox").map { it.asJsonObject }.firstOrNull { it["kind"].asString == kind }
        // Waits until the backend has queued the test push, whose data string is then handed to
        // the messaging service.
        assert(waitUntil { outbox("push") != null })
        // The push service hands the backend's test push to the device, with the app open.
        Robolectric.setupService(RaftrMessagingService::class.java).onMessageReceived(RemoteMessage(mapOf("data" to outbox("push")!!["data"].asString)))
        assert(waitUntil { main.getString(R.string.waiting_for_test_notification) !in allTexts(main) }) { allTexts(main) }
        // The failure message for both checks is every text on screen.
        assert(main.getString(R.string.troubleshoot_check_failed) !in allTexts(main)) { allTexts(main) }
        letTimePass(2)
        tap(main, "Send report")
        assertShown(main, "Report sent")
        val report = outbox("troubleshoot_report")!!
        // Each of the five report flags must be true; a missing flag fails too, since null == true
        // is false.
        assert(listOf("connection", "notification", "settings", "device_settings", "paused").all { report[it]?.asBoolean == true }) { report }
    }
}
