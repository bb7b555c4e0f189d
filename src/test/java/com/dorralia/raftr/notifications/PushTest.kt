/*
 * Feeds two push payloads to the app's messaging service and checks the system notification each
 * one posts, then starts the app from each notification's tap intent. The second payload keeps the
 * first's thread and collapse ids, and only one notification is present after it, so the comment's
 * push replaces the post's. The session is stored first, so the service and the app opened
 * afterwards act as a logged-in member.
 */
package com.dorralia.raftr.notifications

import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import com.dorralia.raftr.TestBackend
import com.dorralia.raftr.activities.SplashActivity
import com.dorralia.raftr.feeds.assertShown
import com.dorralia.raftr.feeds.closeMain
import com.dorralia.raftr.feeds.openMain
import com.dorralia.raftr.firebase.RaftrMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {

    @get:Rule
    val server = TestBackend()

    @After
    fun close() = closeMain()

    // Job 178
    @Test
    fun aPushIsShownAndItsTapOpensThePost() {
        server.storeSession("ada@northfield.example", "ada-pass-1")
        // The message carries strong tags, which the shown text below no longer has.
        val data = """{"pk": 18001, "notification": 18001, "message": "<strong>Ben Example</strong> . posted Friday Blitz Night",
            "url": "https://northfield.example/post/2", "notification_type_name": "new_post", "thread_id": "post-2", "collapse_id": "post-2"}"""
        Robolectric.setupService(RaftrMessagingService::class.java).onMessageReceived(RemoteMessage(mapOf("data" to data)))

        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // single fails unless exactly one notification has been posted.
        val shown = shadowOf(manager).allNotifications.single()
        assertEquals("Ben Example . posted Friday Blitz Night", shown.extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString())
        val tap = shadowOf(shown.contentIntent).savedIntent
        // The tap opens SplashActivity, which then routes to the post.
        assertEquals(SplashActivity::class.java.name, tap.component!!.className)
        // Then a comment's push (it replaces the post's), while the app is still in the background.
        val comment = data.replace("posted", "commented on").replace("new_post", "new_comments")
        Robolectric.setupService(RaftrMessagingService::class.java).onMessageReceived(RemoteMessage(mapOf("data" to comment)))
        val commentTap = shadowOf(shadowOf(manager).allNotifications.single().contentIntent).savedIntent
        // The comment's tap intent carries notification_comment "2".
        assertEquals("2", commentTap.getStringExtra("notification_comment"))

        assertShown(openMain(server, tap), "I'll bring a clock.")
        // The first activity is closed so the second tap intent starts a new one.
        closeMain()
        // The comment's tap opens the post with its comments too.
        assertShown(openMain(server, commentTap), "I'll bring a clock.")
    }
}
