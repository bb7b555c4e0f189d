package com.dorralia.raftr.posts

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import com.dorralia.raftr.common.permissions.Permissions
import android.net.Uri
import android.widget.EditText
import android.widget.TextView
import android.view.View
import android.app.AlertDialog
import androidx.core.content.FileProvider
import com.dorralia.raftr.R
import com.dorralia.raftr.TestBackend
import com.dorralia.raftr.activities.CreateMessageActivity
import com.dorralia.raftr.activities.CropPhotoActivity
import com.dorralia.raftr.composer.PostComposerActivity
import com.dorralia.raftr.composer.RePostComposerActivity
import com.dorralia.raftr.follow
import com.dorralia.raftr.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The composers: a post with media, an edit, a repost, announcements. */
@RunWith(RobolectricTestRunner::class)
class ComposerTest {

    @get:Rule
    val server = TestBackend()

    // Job 27
    @Test
    fun createATextAndMediaPost() {
        val main = server.openMain("ada", "ada-pass-1")
        main.binding.bottomNavigationView.selectedItemId = R.id.eventsFragment
        waitFor { main.findViewById<View>(R.id.create_button)?.isShown == true }
        click(main, R.id.create_button)
        click(main, main.getString(R.string.create_post))
        val composer = follow(main, PostComposerActivity::class.java)
        pickRaft(composer, "Chess Club")
        composer.findViewById<EditText>(R.id.post_title).setText("Blitz puzzles")
        composer.findViewById<EditText>(R.id.post_text).setText("Three puzzles from Friday, solutions below.")
        // Two photos from the gallery, as its picker hands them back.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*Permissions.galleryPermissions)
        click(composer, R.id.media_button)
        click(composer, composer.getString(R.string.upload_a_photo_or_video))
        val photos = listOf("board.png", "clock.png").map(::galleryFile)
        handResult(composer, Intent().apply { clipData = ClipData.newRawUri("photos", photos[0]).apply { addItem(ClipData.Item(photos[1])) } })
        waitFor { composer.findViewById<TextView>(R.id.image_count).text == "2" }
        // And a GIF from the GIF search.
        click(composer, R.id.gif_button)
        val search = latestDialog() as AlertDialog
        views(search.window!!.decorView).filterIsInstance<EditText>().first().setText("clock")
        search.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { latestDialog() != search }
        chooseItem(latestDialog() as AlertDialog, "Chess clock slam")

        click(composer, R.id.post_button)
        waitFor { server.rows("posts").any { it["title"]?.asString == "Blitz puzzles" } }
        waitFor { composer.getString(R.string.want_to_view_the_post_now) in dialogTexts() }

        assertTrue(dialogTexts().toString(), composer.getString(R.string.want_to_view_the_post_now) in dialogTexts())
        val post = server.rows("posts").first { it["title"]?.asString == "Blitz puzzles" }
        assertEquals(1, post["raft_id"].asInt)
        assertEquals(1, post["author_id"].asInt)
        assertEquals(listOf("board.png", "clock.png", "clock.gif"), post["images"].asJsonArray.map { it.asJsonObject["url"].asString.substringAfterLast('/') })
    }

    // Job 29
    @Test
    fun repostAPostIntoARaft() {
        val main = server.openPost("ada", "ada-pass-1", 1, "Introduce yourself below!")
        click(main, R.id.post_share_container)
        click(main, main.getString(R.string.share_to_a_raft))
        val composer = follow(main, RePostComposerActivity::class.java)
        pickRaft(composer, "Study Hall")
        composer.findViewById<EditText>(R.id.post_text).setText("Worth reading before Friday.")
        click(composer, R.id.post_button)
        waitFor { server.rows("posts").any { it["text"]?.asString == "Worth reading before Friday." } }

        val repost = server.rows("posts").first { it["text"]?.asString == "Worth reading before Friday." }
        assertEquals(11001, repost["raft_id"].asInt)
        assertEquals(1, repost["repost_id"].asInt)
        waitFor { composer.getString(R.string.want_to_view_the_re_post_now) in dialogTexts() }
        assertTrue(dialogTexts().toString(), composer.getString(R.string.want_to_view_the_re_post_now) in dialogTexts())
    }

    /** Picks [raft] on the raft selection screen the composer opens, and hands it back. */
    private fun pickRaft(composer: Activity, raft: String) {
        click(composer, R.id.selected_raft_button)
        val picker = follow(composer, CreateMessageActivity::class.java)
        waitFor { raft in shownTexts(picker) }
        click(picker, raft)
        click(picker, R.id.message_button)
        handResult(composer, shadowOf(picker).resultIntent, shadowOf(picker).resultCode)
    }

    /** A picture in the gallery, as the content URI its picker hands out. */
    private fun galleryFile(name: String): Uri {
        val file = File(RuntimeEnvironment.getApplication().cacheDir, name).apply { writeBytes(ByteArray(2048) { it.toByte() }) }
        return FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "com.dorralia.raftr.fileprovider", file)
    }
}
