package com.dorralia.raftr.posts

import android.app.AlertDialog
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.EditText
import com.dorralia.raftr.R
import com.dorralia.raftr.TestBackend
import com.dorralia.raftr.feeds.waitUntil
import com.linkedin.android.spyglass.ui.MentionsEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A post's comments: reading, writing with a mention and a GIF, replies, and the comment options. */
@RunWith(RobolectricTestRunner::class)
class CommentsTest {

    @get:Rule
    val server = TestBackend()

    // Job 39
    @Test
    fun readAndWriteCommentsWithAMentionAGifAndAReply() {
        // The device knows GIFs by their extension.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("gif", "image/gif")
        val main = server.openPost("ada", "ada-pass-1", 1, "Introduce yourself below!")
        waitUntil { shownTexts(main).containsAll(listOf("Hi! I play the Italian a lot.", "Welcome, Ada.")) }
        assertTrue(shownTexts(main).containsAll(listOf("Hi! I play the Italian a lot.", "Welcome, Ada.")))

        // A comment that mentions Ben, with a GIF.
        val input = allViews(main).first { it.id == R.id.post_comment && it.isShown } as MentionsEditText
        input.requestFocus()
        input.setText("Good luck ")
        input.setSelection(input.length())
        input.text.append("@Ben")
        waitUntil { "Ben Example" in shownTexts(main) }
        click(main, "Ben Example")
        click(main, R.id.comment_add_media_button)
        click(main, main.getString(R.string.gif))
        val search = latestDialog() as AlertDialog
        views(search.window!!.decorView).filterIsInstance<EditText>().first().setText("clock")
        search.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { latestDialog() != search }
        chooseItem(latestDialog() as AlertDialog, "Chess clock slam")
        click(main, R.id.comment_send_button)
        waitUntil { server.rows("comments").any { it["text"].asString.startsWith("Good luck") } }

        val comment = server.rows("comments").first { it["text"].asString.startsWith("Good luck") }
        assertEquals("Good luck [[Ben Example]]<<2>>", comment["text"].asString.trim())
        assertEquals("https://media.gifs.example/11002/clock.gif", comment["image"].asJsonObject["url"].asString)
        assertEquals(null, comment["reply_id"])

        // A reply to Ada's first comment.
        val first = allViews(main).first { it.id == R.id.comment_reply_body && (it as android.widget.TextView).text.toString() == "Hi! I play the Italian a lot." }
        click(main, generateSequence(first) { it.parent as? View }.first { it.id == R.id.comment_content }.parent as View, "Reply")
        input.text.append("the Evans Gambit too")
        click(main, R.id.comment_send_button)
        waitUntil { server.rows("comments").any { it["text"].asString.endsWith("the Evans Gambit too") } }

        val reply = server.rows("comments").first { it["text"].asString.endsWith("the Evans Gambit too") }
        assertEquals(1, reply["reply_id"].asInt)
        waitUntil { shownTexts(main).any { it.endsWith("the Evans Gambit too") } }
        assertTrue(shownTexts(main).toString(), shownTexts(main).any { it.endsWith("the Evans Gambit too") })
    }
}
