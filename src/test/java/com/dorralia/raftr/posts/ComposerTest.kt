/*
 * Drives the post, repost and announcement composers end to end under Robolectric against the
 * TestBackend rule, then checks the rows the backend stored and the dialogs and feeds the app
 * shows afterwards. Each test starts from a signed-in main screen. It follows every newly started
 * activity with follow, types into that activity's fields, and passes activity results back
 * explicitly with handResult, so each screen in a chain receives what the next one returned.
 * pickRaft and galleryFile are shared steps. pickRaft walks the raft picker and returns its result
 * to whichever composer asked. galleryFile writes a file into the cache directory and turns it
 * into a FileProvider content URI. Assertions read backend rows through server.rows and
 * server.row, but only after waitUntil has polled until the expected change appears.
 */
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
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import androidx.core.content.FileProvider
import com.dorralia.raftr.R
import com.dorralia.raftr.TestBackend
import com.dorralia.raftr.rotateClosesTheSheet
import com.dorralia.raftr.activities.CreateMessageActivity
import com.dorralia.raftr.activities.CropPhotoActivity
import com.dorralia.raftr.composer.PostComposerActivity
import com.dorralia.raftr.composer.AnnouncementComposerActivity
import com.dorralia.raftr.composer.AnnouncementPostSelectionActivity
import com.dorralia.raftr.composer.RePostComposerActivity
import com.dorralia.raftr.follow
import com.dorralia.raftr.rafts.openRaft
import com.dorralia.raftr.rafts.tap
import com.dorralia.raftr.feeds.waitUntil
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

    /**
     * JUnit builds a new test-class instance for every test method, so each test gets its own
     * TestBackend instance through this rule.
     */
    @get:Rule
    val server = TestBackend()

    // Job 27
    @Test
    fun createATextAndMediaPost() {
        // A photo from a raft's own feed (Study Hall, opened from a push) is posted to that raft.
        val main = server.openRaft("ada@northfield.example", "ada-pass-1", 11001)
        // Robolectric denies runtime permissions unless they are granted on the application's
        // shadow, so the gallery permissions are granted before the photo button is tapped.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*Permissions.galleryPermissions)
        main.tap("Posts")
        click(main, R.id.add_photo_button)
        // The picked gallery image comes back to the raft screen as the result's data URI; the
        // raft screen then starts the composer, which the next line picks up with follow.
        handResult(main, Intent().setData(galleryFile("notes.png")))
        val raftComposer = follow(main, PostComposerActivity::class.java)
        // The crop screen hands back the cropped picture's file.
        handResult(raftComposer, Intent().putExtra("media_uri", Uri.fromFile(File(RuntimeEnvironment.getApplication().cacheDir, "notes.png"))))
        raftComposer.findViewById<EditText>(R.id.post_title).setText("Session notes")
        raftComposer.findViewById<EditText>(R.id.post_text).setText("Notes from today's session.")
        // The post is found by its text because its id is unknown until the backend creates it;
        // waitUntil keeps polling until the row appears.
        click(raftComposer, R.id.post_button)
        waitUntil { server.rows("posts").any { it["text"]?.asString == "Notes from today's session." } }
        val raftPost = server.rows("posts").first { it["text"]?.asString == "Notes from today's session." }
        // The post lands in the raft whose feed the photo was picked from, since no raft is chosen
        // in this composer.
        assertEquals(11001, raftPost["raft_id"].asInt)
        // Only the one cropped picture is attached.
        assertEquals(1, raftPost["images"].asJsonArray.size())

        // Second half: the general Create flow from the events tab, where the composer starts
        // without a raft and one has to be picked.
        main.binding.bottomNavigationView.selectedItemId = R.id.eventsFragment
        // The create button can only be clicked once it is shown, so the test waits for it after
        // switching tabs.
        waitUntil { main.findViewById<View>(R.id.create_button)?.isShown == true }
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
        // A multi-pick arrives as ClipData with one item per URI rather than as a single data URI:
        // the first URI builds the ClipData and the second is added as another item.
        handResult(composer, Intent().apply { clipData = ClipData.newRawUri("photos", photos[0]).apply { addItem(ClipData.Item(photos[1])) } })
        // The image counter reading 2 shows that both URIs from the ClipData were taken in.
        waitUntil { composer.findViewById<TextView>(R.id.image_count).text == "2" }
        // And a GIF from the GIF search.
        click(composer, R.id.gif_button)
        // The GIF button opens a framework AlertDialog with a search field; its positive button
        // runs the search.
        val search = latestDialog() as AlertDialog
        views(search.window!!.decorView).filterIsInstance<EditText>().first().setText("clock")
        search.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The search dialog is replaced by a results dialog, and waiting for latestDialog to
        // change keeps chooseItem from acting on the stale search dialog.
        waitUntil { latestDialog() != search }
        chooseItem(latestDialog() as AlertDialog, "Chess clock slam")

        click(composer, R.id.post_button)
        waitUntil { server.rows("posts").any { it["title"]?.asString == "Blitz puzzles" } }
        // After posting, the composer asks whether to view the new post; the test waits for that
        // prompt before reading the stored row.
        waitUntil { composer.getString(R.string.want_to_view_the_post_now) in dialogTexts() }

        assertTrue(dialogTexts().toString(), composer.getString(R.string.want_to_view_the_post_now) in dialogTexts())
        val post = server.rows("posts").first { it["title"]?.asString == "Blitz puzzles" }
        // Stored under the picked raft's id, not under the Study Hall raft used in the first half
        // of the test.
        assertEquals(1, post["raft_id"].asInt)
        assertEquals(1, post["author_id"].asInt)
        val images = post["images"].asJsonArray.map { it.asJsonObject["url"].asString }
        // Images keep pick order: the two gallery photos come first and the GIF comes last. The
        // GIF keeps its search-result URL.
        assertEquals(3, images.size)
        assertEquals("https://media.gifs.example/11002/clock.gif", images[2])
        // Keep browsing: the Posts tab shows the new post.
        (latestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        main.binding.bottomNavigationView.selectedItemId = R.id.postsFragment
        waitUntil { "Blitz puzzles" in shownTexts(main) }
        assertTrue(shownTexts(main).toString(), "Blitz puzzles" in shownTexts(main))
    }

    // Job 29
    @Test
    fun repostAPostIntoARaft() {
        // Starts signed in as Ada on post 1, which is recognised on screen by the given text.
        val main = server.openPost("ada", "ada-pass-1", 1, "Introduce yourself below!")
        // The share control opens a menu; choosing to share to a raft starts the repost composer.
        click(main, R.id.post_share_container)
        click(main, main.getString(R.string.label_share_to_raft))
        val composer = follow(main, RePostComposerActivity::class.java)
        pickRaft(composer, "Study Hall")
        // A repost is given only a text here; no title field is filled in.
        composer.findViewById<EditText>(R.id.post_text).setText("Worth reading before Friday.")
        click(composer, R.id.post_button)
        waitUntil { server.rows("posts").any { it["text"]?.asString == "Worth reading before Friday." } }

        val repost = server.rows("posts").first { it["text"]?.asString == "Worth reading before Friday." }
        // The repost lands in the picked raft and points back at the shared post through
        // repost_id.
        assertEquals(11001, repost["raft_id"].asInt)
        assertEquals(1, repost["repost_id"].asInt)
        waitUntil { composer.getString(R.string.want_to_view_the_re_post_now) in dialogTexts() }
        assertTrue(dialogTexts().toString(), composer.getString(R.string.want_to_view_the_re_post_now) in dialogTexts())
        // Keep browsing: the Posts tab shows the repost, which has no title.
        (latestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        main.binding.bottomNavigationView.selectedItemId = R.id.postsFragment
        // Matched by its text, since the repost card has no title to look for.
        waitUntil { "Worth reading before Friday." in shownTexts(main) }
        assertTrue(shownTexts(main).toString(), "Worth reading before Friday." in shownTexts(main))
    }

    // Job 30
    @Test
    fun createAnAnnouncementForTaggedMembersAtAChosenTime() {
        val main = server.openMain("ada", "ada-pass-1")
        main.binding.bottomNavigationView.selectedItemId = R.id.eventsFragment
        waitUntil { main.findViewById<View>(R.id.create_button)?.isShown == true }
        click(main, R.id.create_button)
        click(main, main.getString(R.string.create_announcement))
        val composer = follow(main, AnnouncementComposerActivity::class.java)
        pickRaft(composer, "Study Hall")
        // The post it announces, written on the spot.
        click(composer, R.id.send_to)
        // send_to opens the post selection screen, which can either pick an existing post or start
        // writing a new one.
        val selection = follow(composer, AnnouncementPostSelectionActivity::class.java)
        click(selection, R.id.create_new_post_for_announcement)
        val postComposer = follow(selection, PostComposerActivity::class.java)
        postComposer.findViewById<EditText>(R.id.post_title).setText("Library closes early")
        postComposer.findViewById<EditText>(R.id.post_text).setText("The library closes at 6 pm on Friday.")
        click(postComposer, R.id.post_button)
        // The post composer finishes itself once the post is saved, and only then is its result
        // intent ready to read.
        waitUntil { postComposer.isFinishing }
        // Order matters: the selection screen must receive the new post before its own result can
        // carry that post on to the announcement composer.
        handResult(selection, shadowOf(postComposer).resultIntent)
        handResult(composer, shadowOf(selection).resultIntent)
        composer.findViewById<EditText>(R.id.announcement_text).setText("Plan your study time: the library closes early.")
        // The audience: members tagged as exam takers.
        click(composer, R.id.audience_button)
        click(composer, composer.getString(R.string.members_with_tags))
        // The tags are loaded from the backend, so the test waits for the tag's label before
        // tapping it and confirming with done.
        waitUntil { "Exam takers" in shownTexts(composer) }
        click(composer, "Exam takers")
        click(composer, R.id.done_button)
        // Delivered tomorrow at 9:30.
        val tomorrow = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1) }
        // Tomorrow was taken from the device clock before the pickers opened, and the same
        // Calendar is reused later for the expected instant, so both sides agree on the date.
        click(composer, R.id.delivery_window_button)
        click(composer, R.id.delivery_choose_date_button)
        (latestDialog() as DatePickerDialog).apply { updateDate(tomorrow[Calendar.YEAR], tomorrow[Calendar.MONTH], tomorrow[Calendar.DAY_OF_MONTH]) }
            .getButton(DatePickerDialog.BUTTON_POSITIVE).performClick()
        // Confirming the date opens the time picker next, and the test waits for that picker to
        // replace the date dialog.
        waitUntil { latestDialog() is TimePickerDialog }
        (latestDialog() as TimePickerDialog).apply { updateTime(9, 30) }.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick()
        // This wait cannot end on its condition, only on its bound of 1, so it just gives pending
        // work time to run before the post button is pressed.
        waitUntil(1) { false }
        click(composer, R.id.post_button)
        (latestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Posting asks for confirmation first, and the positive button sends the announcement.
        waitUntil { composer.getString(R.string.announcement_success_message) in dialogTexts() }

        assertTrue(dialogTexts().toString(), composer.getString(R.string.announcement_success_message) in dialogTexts())
        val post = server.rows("posts").single { it["title"]?.asString == "Library closes early" }
        assertEquals(11001, post["raft_id"].asInt)
        // Matched by the post's primary key, so the announcement found is the one tied to the post
        // written on the spot.
        val announcement = server.rows("announcements").single { it["post_id"] == post["pk"] }
        assertEquals("Plan your study time: the library closes early.", announcement["text"].asString)
        // The tag chosen in the audience sheet is stored as an id string inside a list.
        assertEquals(listOf("11002"), announcement["tags_ids"].asJsonArray.map { it.asString })
        // The delivery time is stored as a UTC string with milliseconds and a literal Z, so it is
        // parsed with a UTC-zoned format to get an instant to compare.
        val at = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
            .parse(announcement["notification_date"].asString)!!
        // The expected instant is tomorrow at 09:30:00.000 in the device's time zone, so the
        // stored value must be that local time converted to UTC; for example, at UTC+2 the row
        // holds 07:30:00.000Z.
        assertEquals(tomorrow.apply { set(Calendar.HOUR_OF_DAY, 9); set(Calendar.MINUTE, 30); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }.time, at)

        // A new announcement's delivery sheet, open as the device turns.
        val next = Robolectric.buildActivity(AnnouncementComposerActivity::class.java, composer.intent).setup().get()
        click(next, R.id.delivery_window_button)
        assertTrue(rotateClosesTheSheet(next, "Choose a date"))
        // Its specific members picker, open as the device turns.
        val picker = Robolectric.buildActivity(AnnouncementComposerActivity::class.java, composer.intent).setup().get()
        // A raft is picked first here, unlike in the other two rotation checks, before the
        // specific-members picker is opened.
        pickRaft(picker, "Study Hall")
        click(picker, R.id.audience_button)
        click(picker, picker.getString(R.string.specific_members))
        assertTrue(rotateClosesTheSheet(picker, "Ivo Rook"))
        // Its audience sheet, open as the device turns.
        val audience = Robolectric.buildActivity(AnnouncementComposerActivity::class.java, composer.intent).setup().get()
        click(audience, R.id.audience_button)
        assertTrue(rotateClosesTheSheet(audience, audience.getString(R.string.members_with_tags)))
    }

    // Job 31
    @Test
    fun announceAnExistingPost() {
        val main = server.openMain("ada", "ada-pass-1")
        main.binding.bottomNavigationView.selectedItemId = R.id.eventsFragment
        waitUntil { main.findViewById<View>(R.id.create_button)?.isShown == true }
        click(main, R.id.create_button)
        click(main, main.getString(R.string.create_announcement))
        val composer = follow(main, AnnouncementComposerActivity::class.java)
        pickRaft(composer, "Study Hall")
        click(composer, R.id.send_to)
        val selection = follow(composer, AnnouncementPostSelectionActivity::class.java)
        // Existing posts appear in the selection list, and the test waits for the target title
        // before tapping it.
        waitUntil { "Weekly review session" in shownTexts(selection) }
        click(selection, "Weekly review session")
        click(selection, R.id.select_button)
        // Only one handResult is needed: no post composer sits between the selection screen and
        // the announcement composer.
        handResult(composer, shadowOf(selection).resultIntent)
        composer.findViewById<EditText>(R.id.announcement_text).setText("The review moves to room 12.")
        click(composer, R.id.post_button)
        waitUntil { composer.getString(R.string.announcement_success_message) in dialogTexts() }

        assertTrue(dialogTexts().toString(), composer.getString(R.string.announcement_success_message) in dialogTexts())
        // The announcement is matched by the picked post's id, which is expected to be 11004.
        val announcement = server.rows("announcements").single { it["post_id"].asInt == 11004 }
        assertEquals("The review moves to room 12.", announcement["text"].asString)
        // The raft still holds 5 posts, so announcing an existing post creates no new one.
        assertEquals(5, server.rows("posts").count { it["raft_id"]?.asInt == 11001 })
    }

    /** Picks [raft] on the raft selection screen the composer opens, and hands it back. */
    private fun pickRaft(composer: Activity, raft: String) {
        // Every composer test goes through this: it taps the raft button, follows the picker,
        // waits for the raft's name to be listed, taps it, confirms, and returns the picker's
        // result intent and code to the composer.
        click(composer, R.id.selected_raft_button)
        val picker = follow(composer, CreateMessageActivity::class.java)
        waitUntil { raft in shownTexts(picker) }
        click(picker, raft)
        click(picker, R.id.message_button)
        handResult(composer, shadowOf(picker).resultIntent, shadowOf(picker).resultCode)
    }

    /** A picture in the gallery, as the content URI its picker hands out. */
    private fun galleryFile(name: String): Uri {
        // Writes 2048 bytes so the file is not empty; the same file name in the cache directory is
        // what the crop result in the first test points at.
        val file = File(RuntimeEnvironment.getApplication().cacheDir, name).apply { writeBytes(ByteArray(2048) { it.toByte() }) }
        // The authority must match a FileProvider declared for the app, or getUriForFile throws
        // IllegalArgumentException.
        return FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "com.dorralia.raftr.fileprovider", file)
    }
}
