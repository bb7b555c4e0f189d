package com.dorralia.raftr.chat

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.R
import com.dorralia.raftr.TestBackend
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.composer.EventComposerActivity
import com.dorralia.raftr.events.startNext
import com.dorralia.raftr.events.views
import com.dorralia.raftr.feeds.letTimePass
import com.dorralia.raftr.feeds.texts
import com.dorralia.raftr.feeds.waitUntil
import com.dorralia.raftr.visibleTexts
import com.dorralia.raftr.rotateClosesTheSheet
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The picker's video as a document: its type and a few bytes. */
class VideoLibrary : ContentProvider() {
    override fun onCreate() = true
    override fun getType(uri: Uri) = "video/mp4"
    /**
     * Writes 64 zero bytes to clip.mp4 in the cache directory on every open, replacing any earlier
     * file, and returns a read-only descriptor. getType answers video/mp4 for any uri.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(context!!.cacheDir, "clip.mp4").apply { writeBytes(ByteArray(64)) }, ParcelFileDescriptor.MODE_READ_ONLY)
    /**
     * query returns null, so no name or size columns are offered. Insert, delete and update change
     * nothing.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}

/** Chatting in a raft channel: its messages, sending, replying, editing and the message actions. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class ChannelChatTest {

    @get:Rule
    val server = TestBackend()

    // Job 73
    @Test
    fun chatInAChannelSendsRepliesAndEdits() {
        // The extra names chatroom 13001, the same id checked below on the stored messages.
        server.openApp("notification_message_room" to "13001")
        waitToSee("Is the Dragon still on the list?")

        sendChatText("Thursday works for me.")
        waitToSee("Thursday works for me.")

        // A long press on the message bubble opens its actions, such as Reply and Edit.
        viewWithText("Is the Dragon still on the list?").performLongClick()
        waitToSee("Reply")
        tap("Reply")
        waitToSee("Cleo Demo: Is the Dragon still on the list?")
        sendChatText("Yes, the Dragon stays.")
        waitToSee("Yes, the Dragon stays.")

        viewWithText("Yes, the Dragon stays.").performLongClick()
        waitToSee("Edit")
        tap("Edit")
        sendChatText("Yes, the Dragon and the Najdorf stay.")
        waitToSee("Yes, the Dragon and the Najdorf stay.")

        // Author 1 is the sender the app posts as in these tests, so this selects the messages
        // sent here.
        val mine = server.rows("messages").filter { it["chatroom_id"].asInt == 13001 && it["author_id"].asInt == 1 }
        assertTrue(mine.any { it["text"].asString == "Thursday works for me." })
        // single fails if the edit had added a second quoting row instead of changing the reply.
        val reply = mine.single { it.has("quote_id") }
        // 13107 is the message replied to, the same pk the reaction test looks up for that text.
        assertEquals(13107, reply["quote_id"].asInt)
        assertEquals("Yes, the Dragon and the Najdorf stay.", reply["text"].asString)
        assertTrue(reply["edited"].asBoolean)

        // A push opens Robotics Lab's general channel on its newest page, from two days ago.
        // Scrolled to the top, "Load more" brings the page before, from five days ago; a third
        // page is left, so "Load more" stays. The rows shown stay in order across the two days.
        val lab = server.openApp("notification_message_room" to "4")
        waitToSee("Lab log 62")
        // Parses a log's stored creation time and formats it in the default locale in the pattern
        // the date headers are compared against.
        fun dayOf(log: String): String = SimpleDateFormat("EEE, MMM d, yyyy", Locale.getDefault()).format(
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").parse(server.rows("messages").single { it["text"]?.asString == log }["created"].asString)!!)
        val history = lab.findViewById<RecyclerView>(R.id.messages_recycler)
        // Scrolling to the first position brings up the "Load more" row at the top of the history.
        history.scrollToPosition(0)
        waitToSee("Load more")
        tap("Load more")
        waitToSee("Lab log 32")
        // Only log rows and the header for log 33's day are kept. windowed(4) then requires log 32
        // from the older page, that header, and logs 33 and 34 to appear back to back.
        val rows = texts(history).filter { it.startsWith("Lab log") || it == dayOf("Lab log 33") }
        assertTrue(rows.toString(), listOf("Lab log 32", dayOf("Lab log 33"), "Lab log 33", "Lab log 34") in rows.windowed(4))
        // At the top, the older page starts under its own date header.
        history.scrollToPosition(0)
        waitToSee(dayOf("Lab log 03"))
        // Texts equal to "Dev" are dropped before the first three rows are compared.
        assertEquals(listOf("Load more", dayOf("Lab log 03"), "Lab log 03"), texts(history).filter { it != "Dev" }.take(3))
    }

    // Job 74
    @Test
    fun sendAPhotoFromTheGalleryInAChannel() {
        val main = server.openApp("notification_message_room" to "13001")
        waitToSee("Is the Dragon still on the list?")
        val app = RuntimeEnvironment.getApplication()
        // The permission is granted up front, so the test never has to answer a permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)

        tap("+")
        waitToSee("Photo or video from gallery")
        tap("Photo or video from gallery")
        // peek leaves the request queued, so the next line can still take it.
        waitUntil { shadowOf(main).peekNextStartedActivityForResult() != null }
        val pick = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        // The gallery hands back the photo the user picked.
        val photo = File(app.cacheDir, "board.png")
        // A 40×30 PNG is written to the cache, and receiveResult hands its file uri back to the
        // request the app made.
        photo.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        // The upload and send run asynchronously, so the test waits on the store until an image
        // message by author 1 appears.
        waitUntil { server.rows("messages").any { it["author_id"].asInt == 1 && it.has("images") && it["images"].asJsonArray.size() > 0 } }

        val sent = server.rows("messages").single { it["author_id"].asInt == 1 && it.has("images") && it["images"].asJsonArray.size() > 0 }
        assertEquals(13001, sent["chatroom_id"].asInt)
        val image = sent["images"].asJsonArray[0].asInt
        // The uploaded image's row belongs to the sender.
        assertEquals(1, server.rows("images").single { it["pk"].asInt == image }["owner_id"].asInt)

        // A video picked as a file goes up as a video and is sent as the message's video.
        Robolectric.setupContentProvider(VideoLibrary::class.java, "clips.example")
        tap("+")
        waitToSee("File")
        tap("File")
        waitUntil { shadowOf(main).peekNextStartedActivityForResult() != null }
        // receiveResult must get the same intent the app started, which
        // nextStartedActivityForResult removes from the queue.
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://clips.example/clip.mp4")))
        waitUntil { server.rows("messages").any { it.has("video") } }
        // single holds because this is the only message with a video so far.
        val video = server.rows("messages").single { it.has("video") }["video"].asInt
        assertEquals(1, server.rows("videos").single { it["pk"].asInt == video }["owner_id"].asInt)
    }

    // Job 76
    @Test
    fun messageActionsReactBookmarkCopySeenByDeleteAndMessageTheAuthor() {
        server.openApp("notification_message_room" to "13001")
        val dragon = "Is the Dragon still on the list?"
        // Looks the row up again on each call, so later waits see the store's changes.
        fun message(pk: Int) = server.rows("messages").single { it["pk"].asInt == pk }
        fun options(text: String, action: String) {
            waitToSee(text)
            viewWithText(text).performLongClick()
            waitToSee(action)
            tap(action)
        }

        // Reacting with the heart stores a reaction under key "1", the reacting user's id.
        options(dragon, "\u2764\uFE0F")
        waitUntil { message(13107)["reactions"].asJsonObject.has("1") }
        // The option reads "Remove bookmark" because the message starts out bookmarked by user 1.
        options(dragon, "Remove bookmark")
        // JsonArray.contains compares by equality, so a fresh JsonPrimitive of 1 matches the
        // stored id.
        waitUntil { !message(13107)["bookmarked_by"].asJsonArray.contains(com.google.gson.JsonPrimitive(1)) }
        options(dragon, "Copy")
        val clipboard = RuntimeEnvironment.getApplication().getSystemService(android.content.ClipboardManager::class.java)
        assertEquals(dragon, clipboard.primaryClip!!.getItemAt(0).text)

        options(dragon, "Seen by")
        // No one has seen the message yet, so the test switches to the "Not seen by" list to find
        // a member.
        waitToSee("Seen by 0")
        tap("Not seen by")
        waitToSee("Ben Example")
        // The back button is searched for from the row's root view, which closes the seen-by
        // screen.
        viewWithText("Ben Example").rootView.findViewById<android.view.View>(com.dorralia.raftr.R.id.back_button).performClick()

        sendChatText("Bring clocks too.")
        options("Bring clocks too.", "Delete")
        waitToSee("Cancel")
        waitToSee("Are you sure you want to delete this?")
        // Confirming the dialog sends the delete.
        viewWithText("Delete").performClick()
        waitUntil { server.rows("messages").any { it.has("deleted") && it["deleted"].asBoolean } }
        // Deleting keeps the row, marks it deleted and blanks its text.
        assertEquals("", server.rows("messages").single { it.has("deleted") }["text"].asString)

        // Messaging the author opens a direct chat, recognised by one of its messages.
        options(dragon, "Message Cleo")
        waitToSee("Thanks for the welcome post comment!")
        // The channel is opened again, and this activity is the one the rotation check recreates.
        val chat = server.openApp("notification_message_room" to "13001")
        options(dragon, "Seen by")
        waitToSee("Seen by 0")
        // rotateClosesTheSheet first requires the sheet to be showing, then recreates the activity
        // and expects the sheet gone.
        assertTrue(rotateClosesTheSheet(chat, "Seen by 0"))
    }

    // Job 75
    @Test
    fun createAnEventInAChannel() {
        val main = server.openApp("notification_message_room" to "13001")
        waitToSee("Is the Dragon still on the list?")
        tap("+")
        waitToSee("Event")
        tap("Event")
        // Takes the composer activity that the chat started and fails if a different one was
        // started.
        val composer = startNext(main, EventComposerActivity::class.java)
        composer.findViewById<EditText>(R.id.post_title).setText("Simul against Ben")
        letTimePass()
        composer.findViewById<View>(R.id.post_button).performClick()
        waitUntil { server.rows("posts").any { it["title"]?.asString == "Simul against Ben" } }

        val post = server.rows("posts").single { it["title"]?.asString == "Simul against Ben" }
        assertEquals(13001, post["chatroom_id"].asInt)
        assertTrue(post.has("event"))
        // Posting the event also adds a message to the same chatroom, linked by post_id.
        assertEquals(13001, server.rows("messages").single { it["post_id"]?.asInt == post["pk"].asInt }["chatroom_id"].asInt)
        // The composer closes on the chat, which shows the new event at once.
        waitUntil { composer.isFinishing }
        // The two activities run under separate controllers, so the composer's result code and
        // intent are passed to the chat with receiveResult.
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, shadowOf(composer).resultCode, shadowOf(composer).resultIntent)
        waitUntil { visibleTexts(main).any { "Simul against Ben" in it } }
        assertTrue(visibleTexts(main).toString(), visibleTexts(main).any { "Simul against Ben" in it })
        // Her own event's options edit it, in the event composer.
        var card = views(main.window.decorView).first { it is TextView && it.isShown && it.text.toString() == "Simul against Ben" }
        // Climbs from the title text to its nearest long-clickable ancestor, the event card, and
        // stops at the view tree's root.
        while (!card.isLongClickable && card.parent is View) card = card.parent as View
        card.performLongClick()
        waitToSee("Edit")
        tap("Edit")
        val edit = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(EventComposerActivity::class.java.name, edit.component?.className)
        // The edit intent carries the post as the serializable extra edit_post, with the pk of the
        // post just created.
        assertEquals(post["pk"].asInt, (edit.getSerializableExtra("edit_post") as Post).pk)
    }
}
