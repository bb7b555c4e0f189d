/*
 * Robolectric tests of creating content from the main screen, using openMain and closeMain against
 * a TestBackend rule. The first test follows the home Create sheet, then each quick-create button
 * of the Posts feed. For each one it checks what is started: composer intents and their extras,
 * permission requests granted through the shadow application, gallery and camera results fed back
 * with receiveResult, a GIF search dialog, and a full composer whose result goes back to the main
 * activity. The second test checks that the global create screen lists every composer.
 */
package com.dorralia.raftr.feeds

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import com.dorralia.raftr.R
import com.dorralia.raftr.TestBackend
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.composer.EventComposerActivity
import com.dorralia.raftr.composer.PollComposerActivity
import com.dorralia.raftr.composer.PostComposerActivity
import com.dorralia.raftr.main.ui.MainActivity
import com.dorralia.raftr.polls.currentDestination
import com.dorralia.raftr.posts.chooseItem
import com.dorralia.raftr.posts.dialogTexts
import com.dorralia.raftr.posts.latestDialog
import com.dorralia.raftr.posts.views
import com.dorralia.raftr.storage.RaftrData
import com.google.gson.Gson
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CreateTest {

    @get:Rule
    val server = TestBackend()

    @After
    fun close() = closeMain()

    // Job 22
    @Test
    fun contextualCreateOnHomeOpensThePostComposerWithItsContext() {
        val main = openMain(server)
        assertShown(main, "Board 3 is free tonight.")
        assertShown(main, main.getString(R.string.create))
        tap(main, main.getString(R.string.create))
        assertShown(main, "Create in Northfield College")
        tap(main, main.getString(R.string.create_post))

        // The home sheet's Create post starts PostComposerActivity directly, and its extras must
        // mark the request as contextual, of type contextual_post, from the HOME context.
        val composer = shadowOf(main).nextStartedActivity
        assertEquals(PostComposerActivity::class.java.name, composer.component?.className)
        assertTrue(composer.getBooleanExtra("contextual_flag", false))
        assertEquals("contextual_post", composer.getStringExtra("contextual_type"))
        assertEquals("HOME", composer.getStringExtra("create_context"))

        // The Posts feed's quick create.
        main.binding.bottomNavigationView.selectedItemId = R.id.postsFragment
        assertTrue(waitUntil { main.findViewById<View>(R.id.contextual_create_text)?.isShown == true })
        val text = main.findViewById<EditText>(R.id.contextual_create_text)
        // Clicks a quick-create button and then calls letTimePass(1) before the next check reads
        // what was started.
        fun quick(id: Int) = main.findViewById<View>(id).performClick().also { letTimePass(1) }
        // Answers the last permission request the way the system would: the request code must
        // match, the permissions are granted on the shadow application, and the result array is
        // all zeros, which equals PERMISSION_GRANTED.
        fun allowWhatWasAsked(code: Int) {
            val asked = shadowOf(main).lastRequestedPermission
            assertEquals(code, asked.requestCode)
            shadowOf(main.application).grantPermissions(*asked.requestedPermissions)
            main.onRequestPermissionsResult(code, asked.requestedPermissions, IntArray(asked.requestedPermissions.size))
        }
        // Takes the next activity started for a result and checks it is the expected composer,
        // under POSTS_CONTEXTUAL_CREATE with type contextual_post; callers use its intent.
        fun nextComposer(type: Class<*>) = shadowOf(main).nextStartedActivityForResult.also {
            assertEquals(type.name, it.intent.component?.className)
            assertEquals(MainActivity.POSTS_CONTEXTUAL_CREATE, it.requestCode)
            assertEquals("contextual_post", it.intent.getStringExtra("contextual_type"))
        }

        // With no default raft stored yet, Post takes the text to the composer.
        text.setText("Anyone for blitz at noon?")
        // With no default raft stored, Post opens a composer built from the returned intent, and
        // its post_text field must already hold the typed text.
        quick(R.id.contextual_create_post)
        val first = Robolectric.buildActivity(PostComposerActivity::class.java, nextComposer(PostComposerActivity::class.java).intent).setup().get()
        assertEquals("Anyone for blitz at noon?", first.findViewById<EditText>(R.id.post_text).text.toString())

        // Then for Ada, whose last post went to Chess Club.
        GlobalContext.get().get<RaftrData>().defaultRaft = Gson().fromJson("""{"pk": 1, "name": "Chess Club"}""", Raft::class.java)
        text.setText("Who has a spare clock?")
        quick(R.id.contextual_create_post)
        // Once a default raft is set through Koin's GlobalContext, the same button publishes
        // straight away: the store gains a post with this text and raft_id 1, and the feed shows
        // it.
        assertTrue(waitUntil { server.backend.store().all("posts").any { it.asJsonObject["text"]?.asString == "Who has a spare clock?" } })
        assertEquals(1, server.backend.store().all("posts").map { it.asJsonObject }.last { it["text"]?.asString == "Who has a spare clock?" }["raft_id"].asInt)
        assertShown(main, "Who has a spare clock?")

        // A photo from the gallery, once the app may read it.
        text.setText("Board 3 tonight")
        quick(R.id.contextual_create_photo)
        allowWhatWasAsked(4)
        val gallery = shadowOf(main).nextStartedActivityForResult
        assertEquals(MainActivity.ADD_MEDIA_REQUEST_CODE, gallery.requestCode)
        // A photo file is written under cacheDir, and its file URI is returned as the gallery's
        // RESULT_OK data.
        val photo = Uri.fromFile(File(main.cacheDir, "board.png").apply { writeBytes(ByteArray(64)) })
        shadowOf(main).receiveResult(gallery.intent, Activity.RESULT_OK, Intent().setData(photo))
        val withPhoto = nextComposer(PostComposerActivity::class.java).intent
        assertEquals(photo, withPhoto.getParcelableExtra("media_uri", Uri::class.java))
        // The composer receives that URI as media_uri, together with the text typed before the
        // photo was picked.
        assertEquals("Board 3 tonight", withPhoto.getStringExtra("post_text"))

        // A photo from the camera, once the app may use it.
        quick(R.id.contextual_create_camera)
        allowWhatWasAsked(MainActivity.CAMERA_REQUEST_CODE)
        val camera = shadowOf(main).nextStartedActivityForResult
        assertEquals(MainActivity.ADD_MEDIA_REQUEST_CODE, camera.requestCode)
        // The camera result carries no data intent, and the composer that follows is started with
        // new_post_type new_photo_post.
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null)
        assertEquals("new_photo_post", nextComposer(PostComposerActivity::class.java).intent.getStringExtra("new_post_type"))

        // A GIF from the GIF search, and a poll.
        quick(R.id.contextual_create_gif)
        val search = latestDialog() as android.app.AlertDialog
        views(search.window!!.decorView).filterIsInstance<EditText>().first().setText("clock")
        // Submits the query with the positive button, then waits until a newer dialog replaces the
        // search dialog before picking a result by title.
        search.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { latestDialog() != search }
        chooseItem(latestDialog() as android.app.AlertDialog, "Chess clock slam")
        // The chosen GIF's media URL reaches the post composer as its media_uri.
        assertEquals("https://media.gifs.example/11002/clock.gif", nextComposer(PostComposerActivity::class.java).intent.getParcelableExtra("media_uri", Uri::class.java).toString())
        // The poll button goes to PollComposerActivity, which uses the same request code, with
        // type new_poll_post.
        quick(R.id.contextual_create_poll)
        assertEquals("new_poll_post", nextComposer(PollComposerActivity::class.java).intent.getStringExtra("new_post_type"))

        // The full composer: its post comes back to the feed, which opens the post's raft.
        quick(R.id.contextual_create_more)
        val more = nextComposer(PostComposerActivity::class.java)
        // Builds the full composer from the intent that More started; after posting, the positive
        // button of its confirmation dialog finishes it.
        val full = Robolectric.buildActivity(PostComposerActivity::class.java, more.intent).setup().get()
        full.findViewById<EditText>(R.id.post_title).setText("Blitz night")
        full.findViewById<EditText>(R.id.post_text).setText("Moved to Friday.")
        full.findViewById<View>(R.id.post_button).performClick()
        assertTrue(waitUntil { full.getString(R.string.want_to_view_the_post_now) in dialogTexts() })
        (latestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(waitUntil { full.isFinishing })
        // Hands the finished composer's result code and intent back to main under the original
        // intent, as the system would; main must then move to the raft front page.
        shadowOf(main).receiveResult(more.intent, shadowOf(full).resultCode, shadowOf(full).resultIntent)
        assertTrue(waitUntil { main.currentDestination() == R.id.raftFrontPageFragment })
    }

    // Job 23
    @Test
    fun globalCreateOffersEachComposer() {
        // Extra home_navigation 2 opens the create screen, and its heading confirms that before
        // the offered labels are read.
        val main = openMain(server, Intent().putExtra("home_navigation", 2))
        assertShown(main, "Create in Northfield College")
        val offered = allTexts(main)
        // Every composer label must be offered, and each failed check prints all texts on screen.
        listOf(R.string.create_post, R.string.create_event, R.string.create_poll, R.string.create_announcement, R.string.checklist,
            R.string.guide, R.string.directory, R.string.virtual_tour, R.string.create_channel, R.string.create_raft)
            .forEach { assertTrue(offered.toString(), main.getString(it) in offered) }
        tap(main, main.getString(R.string.create_event))

        val composer = shadowOf(main).nextStartedActivity
        assertEquals(EventComposerActivity::class.java.name, composer.component?.className)
        assertEquals("new_event_post", composer.getStringExtra("new_post_type"))
        // False is also the default, so the check passes whether contextual_flag is absent or set
        // to false.
        assertFalse(composer.getBooleanExtra("contextual_flag", false))
    }
}
