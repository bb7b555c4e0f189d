/*
 * Drives a post's comment screen: it reads the existing comments, writes one with a mention and a
 * GIF, replies, reacts, follows a comment author, and deletes a comment together with its reply.
 * Each step taps real views, waits for the shown texts or the backend's stored rows to change,
 * then asserts on both. The stored text keeps the mention markup while the screen shows the plain
 * name. commentRow finds a comment by its body text and climbs to the row that holds its buttons,
 * which the reply, reaction and options steps use.
 */
package com.dorralia.raftr.posts

import android.app.AlertDialog
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.EditText
import com.dorralia.raftr.R
import com.dorralia.raftr.TestBackend
import com.dorralia.raftr.rotateClosesTheSheet
import com.dorralia.raftr.feeds.waitUntil
import com.linkedin.android.spyglass.ui.MentionsEditText
import android.content.DialogInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.robolectric.RuntimeEnvironment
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
        // waitUntil's result is not checked, so the condition is asserted again to fail with a
        // message.
        assertTrue(shownTexts(main).containsAll(listOf("Hi! I play the Italian a lot.", "Welcome, Ada.")))

        // A comment that mentions Ben, with a GIF.
        val input = allViews(main).first { it.id == R.id.post_comment && it.isShown } as MentionsEditText
        input.requestFocus()
        input.setText("Good luck ")
        // Puts the caret at the end so that "@Ben" is appended where typing would add it and the
        // suggestions for it appear.
        input.setSelection(input.length())
        input.text.append("@Ben")
        waitUntil { "Ben Example" in shownTexts(main) }
        // Picking the suggested name turns the typed "@Ben" into a mention.
        click(main, "Ben Example")
        click(main, R.id.comment_add_media_button)
        click(main, main.getString(R.string.gif))
        // The GIF search is a platform AlertDialog: its first EditText takes the query, and the
        // positive button runs the search.
        val search = latestDialog() as AlertDialog
        views(search.window!!.decorView).filterIsInstance<EditText>().first().setText("clock")
        search.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // A new dialog, holding the results, replaces the search before an item is chosen.
        waitUntil { latestDialog() != search }
        chooseItem(latestDialog() as AlertDialog, "Chess clock slam")
        click(main, R.id.comment_send_button)
        waitUntil { server.rows("comments").any { it["text"].asString.startsWith("Good luck") } }

        val comment = server.rows("comments").first { it["text"].asString.startsWith("Good luck") }
        // The stored text wraps the mention as [[name]]<<pk>>, here with user pk 2; trim ignores
        // spaces around it.
        assertEquals("Good luck [[Ben Example]]<<2>>", comment["text"].asString.trim())
        assertEquals("https://media.gifs.example/11002/clock.gif", comment["image"].asJsonObject["url"].asString)
        // A top-level comment has no reply_id key, so get returns null.
        assertEquals(null, comment["reply_id"])
        // The list shows the mention by name, not its markup.
        waitUntil { shownTexts(main).any { it.trim() == "Good luck @Ben Example" } }
        assertTrue(shownTexts(main).toString(), shownTexts(main).any { it.trim() == "Good luck @Ben Example" })

        // A reply to Ada's first comment.
        click(commentRow(main, "Hi! I play the Italian a lot."), "Reply")
        input.text.append("the Evans Gambit too")
        click(main, R.id.comment_send_button)
        waitUntil { server.rows("comments").any { it["text"].asString.endsWith("the Evans Gambit too") } }

        val reply = server.rows("comments").first { it["text"].asString.endsWith("the Evans Gambit too") }
        // reply_id 1 is the pk of the comment replied to.
        assertEquals(1, reply["reply_id"].asInt)
        waitUntil { shownTexts(main).any { it.endsWith("the Evans Gambit too") } }
        assertTrue(shownTexts(main).toString(), shownTexts(main).any { it.endsWith("the Evans Gambit too") })
    }

    // Job 40
    @Test
    fun commentOptionsReactFollowTheAuthorAndDelete() {
        val main = server.openPost("ada", "ada-pass-1", 1, "Introduce yourself below!")
        waitUntil { "Welcome, Ada." in shownTexts(main) }
        // A reaction to Cleo's reply.
        commentRow(main, "Welcome, Ada.").findViewById<View>(R.id.comment_reply_body).performLongClick()
        // The long press opens a popup window, and the clap in the latest popup is clicked.
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<View>(R.id.clap).performClick()
        waitUntil { server.row("comments", 2)!!.has("reactions") }
        // Reactions are stored by user pk: key 1 holds the clap from this session's user.
        assertEquals("👏", server.row("comments", 2)!!["reactions"].asJsonObject["1"].asString)

        // Cleo's options: follow her.
        commentRow(main, "Welcome, Ada.").findViewById<View>(R.id.options_button).performClick()
        waitUntil { main.getString(R.string.follow) in shownTexts(main) }
        click(main, main.getString(R.string.follow))
        // Following stores the author's pk 3 in user 1's following list.
        waitUntil { 3 in server.row("users", 1)!!["following"].asJsonArray.map { it.asInt } }
        assertTrue(3 in server.row("users", 1)!!["following"].asJsonArray.map { it.asInt })

        // Ada's own comment: delete it, with the reply under it.
        commentRow(main, "Hi! I play the Italian a lot.").findViewById<View>(R.id.options_button).performClick()
        waitUntil { main.getString(R.string.delete) in shownTexts(main) }
        click(main, main.getString(R.string.delete))
        (latestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { server.row("comments", 1) == null }
        // Deleting comment 1 also removed comment 2, the reply under it.
        assertEquals(listOf(null, null), listOf(server.row("comments", 1), server.row("comments", 2)))
        waitUntil { "Hi! I play the Italian a lot." !in shownTexts(main) }
        assertFalse("Hi! I play the Italian a lot." in shownTexts(main))
        // Her comment on another post: its options, open as the device turns.
        val other = server.openPost("ada", "ada-pass-1", 2, "I'll bring a clock.")
        commentRow(other, "I'll bring a clock.").findViewById<View>(R.id.options_button).performClick()
        waitUntil { other.getString(R.string.edit) in shownTexts(other) }
        assertTrue(rotateClosesTheSheet(other, other.getString(R.string.edit)))
    }

    /** The row of the comment that says [text]. */
    private fun commentRow(main: android.app.Activity, text: String): View {
        // Only a shown body whose text is exactly this matches; the cast expects
        // comment_reply_body to be a TextView.
        val body = allViews(main).first { it.id == R.id.comment_reply_body && it.isShown && (it as android.widget.TextView).text.toString() == text }
        // Climbs from the body to comment_content and returns its parent, the row whose options
        // and reply views the tests use; first fails if no ancestor has that id.
        return generateSequence(body) { it.parent as? View }.first { it.id == R.id.comment_content }.parent as View
    }
}
