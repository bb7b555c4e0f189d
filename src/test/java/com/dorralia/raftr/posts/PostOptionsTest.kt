/*
 * Exercises the options sheet on post cards, in both the main feed and a raft's posts list:
 * editing, deleting occurrences of a recurring series, a leader's removal, removing a cross-post,
 * pinning with a note, bookmarking and reporting. Each test signs in as a member or a leader,
 * opens a card's options by its visible text, and taps a labelled option. It then waits for the
 * backend row to change before asserting on it and, where it matters, on the texts the feed shows.
 * Screens started for a result, such as removal and reporting, get their outcome passed back
 * explicitly so the feed can react. The private helpers at the end read bookmark lists, the series
 * rows that remain, and dialog buttons.
 */
package com.dorralia.raftr.posts

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import org.robolectric.shadows.ShadowToast
import com.dorralia.raftr.R
import com.dorralia.raftr.TestBackend
import com.dorralia.raftr.rotateClosesTheSheet
import com.dorralia.raftr.activities.RemoveContentActivity
import com.dorralia.raftr.activities.ReportActivity
import com.dorralia.raftr.composer.PostComposerActivity
import com.dorralia.raftr.follow
import com.dorralia.raftr.feeds.listTexts
import com.dorralia.raftr.rafts.openRaft
import com.dorralia.raftr.rafts.tap
import com.dorralia.raftr.feeds.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The post options sheet of a feed card: edit, delete, remove, pin, report. */
@RunWith(RobolectricTestRunner::class)
class PostOptionsTest {

    @get:Rule
    val server = TestBackend()

    // Job 28
    @Test
    fun editAPost() {
        val main = server.openMain("ada", "ada-pass-1")
        main.binding.bottomNavigationView.selectedItemId = R.id.postsFragment
        openCardOptions(main, "Looking for a study partner")
        click(main, main.getString(R.string.edit))
        val composer = follow(main, PostComposerActivity::class.java)
        // The edit screen fills in the current text after it opens, so the test waits for that
        // text before typing over it.
        waitUntil { composer.findViewById<EditText>(R.id.post_text).text.toString() == "Anyone free on Tuesdays?" }
        composer.findViewById<EditText>(R.id.post_text).setText("Anyone free on Tuesdays or Thursdays?")
        click(composer, R.id.post_button)
        // Waits for any change to the stored text; the assertions below then pin down the exact
        // new value.
        waitUntil { server.row("posts", 11003)!!["text"].asString != "Anyone free on Tuesdays?" }

        assertEquals("Anyone free on Tuesdays or Thursdays?", server.row("posts", 11003)!!["text"].asString)
        // The title was not edited and keeps its stored value.
        assertEquals("Looking for a study partner", server.row("posts", 11003)!!["title"].asString)
        // A successful edit finishes the composer.
        assertTrue(composer.isFinishing)
        // The feed shows the post as it now is.
        val feed = { listTexts(main.findViewById(R.id.feed_recycler)) }
        waitUntil { "Anyone free on Tuesdays or Thursdays?" in feed() }
        assertTrue(feed().toString(), "Anyone free on Tuesdays or Thursdays?" in feed())
        // The options sheet is opened again to check that rotating the device dismisses it.
        openCardOptions(main, "Looking for a study partner")
        assertTrue(rotateClosesTheSheet(main, main.getString(R.string.edit)))
    }

    // Job 32
    @Test
    fun deleteARecurringEventOccurrenceThenTheSeries() {
        val main = server.openMain("ada", "ada-pass-1")
        main.binding.bottomNavigationView.selectedItemId = R.id.postsFragment
        // The second occurrence (posted 41 minutes ago): just this one.
        openCardOptions(main, "41 minutes ago")
        click(main, main.getString(R.string.delete))
        // Delete asks for confirmation, and the positive button of the latest AppCompat dialog
        // confirms it.
        button(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { server.row("posts", 11005) == null }
        // Only post 11005 is gone; the other two occurrences, 11004 and 11006, are still stored.
        assertEquals(listOf(11004, 11006), seriesLeft())

        // The first one holds the series: deleting it deletes every occurrence.
        openCardOptions(main, "40 minutes ago")
        click(main, main.getString(R.string.delete))
        button(DialogInterface.BUTTON_POSITIVE).performClick()
        // Waits until none of the three rows remain, not just the tapped one, because deleting the
        // first occurrence is expected to take the whole series.
        waitUntil { seriesLeft().isEmpty() }
        assertEquals(emptyList<Int>(), seriesLeft())
        assertEquals(main.getString(R.string.post_deleted), ShadowToast.getTextOfLatestToast())
    }

    // Job 33
    @Test
    fun leaderRemovesSomeoneElsesPost() {
        // Signs in as Ben, the leader in this test, whose options on Ada's post include remove.
        val main = server.openMain("ben", "ben-pass-2")
        main.binding.bottomNavigationView.selectedItemId = R.id.postsFragment
        openCardOptions(main, "Looking for a study partner")
        click(main, main.getString(R.string.remove))
        val remove = follow(main, RemoveContentActivity::class.java)
        // The removal screen has exactly one text field, for the reason, and single() fails the
        // test if it finds any other number.
        views(remove.window.decorView).filterIsInstance<EditText>().single().setText("Please use the study partners channel.")
        click(remove, remove.getString(R.string.remove))
        waitUntil { remove.isFinishing }

        // The removal screen ends with RESULT_OK, and that code is what gets handed back to the
        // main screen below.
        assertEquals(android.app.Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(remove).resultCode)
        // Removal deletes the post row and records one removal row naming the post, its author and
        // the reason.
        assertEquals(null, server.row("posts", 11003))
        val removal = server.rows("removals").single()
        assertEquals(11003, removal["post_id"].asInt)
        assertEquals(1, removal["author_id"].asInt)
        assertEquals("Please use the study partners channel.", removal["reason"].asString)
        // Ada hears of it: her notification links to the removed post.
        val notice = server.rows("notifications").single { it["notification_type_name"]?.asString == "removed_content" }
        // The notice goes to the post's author, user 1, not to the leader who removed the post.
        assertEquals(1, notice["user_id"].asInt)
        assertTrue(notice["url"].asString.endsWith("/post/11003/removed"))
        // Back on the feed, the removed post is gone from it.
        val started = shadowOf(main).nextStartedActivityForResult
        shadowOf(main).receiveResult(started.intent, shadowOf(remove).resultCode, shadowOf(remove).resultIntent)
        val feed = { listTexts(main.findViewById(R.id.feed_recycler)) }
        waitUntil { "Looking for a study partner" !in feed() }
        assertFalse(feed().toString(), "Looking for a study partner" in feed())
    }

    /**
     * Removing a cross-post goes through a confirm dialog rather than the removal screen: the
     * cross-post list is emptied, the post's home raft is unchanged, and no removal row is
     * written.
     */
    @Test
    fun aCrossPostIsRemovedFromTheLeadersRaftOnly() {
        val main = server.openMain("ada", "ada-pass-1")
        main.binding.bottomNavigationView.selectedItemId = R.id.postsFragment
        openCardOptions(main, "Puzzle of the week")
        click(main, main.getString(R.string.remove))
        button(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { server.row("posts", 11007)!!["crossposted_raft_ids"].asJsonArray.isEmpty }

        assertEquals(0, server.row("posts", 11007)!!["crossposted_raft_ids"].asJsonArray.size())
        assertEquals(11002, server.row("posts", 11007)!!["raft_id"].asInt)
        assertTrue(server.rows("removals").isEmpty())
    }

    // Job 34
    @Test
    fun leaderPinsAPostWithANoteThenTakesBothBack() {
        // The pin options are tested from raft 1's posts list, opened as Ben.
        val main = server.openRaft("ben@northfield.example", "ben-pass-2", 1)
        main.tap("Posts")
        // The card sits in posts_recycler rather than the main feed, so that list's id is passed;
        // the lambda reopens the sheet before each step.
        val options = { openCardOptions(main, "Welcome to Chess Club", R.id.posts_recycler) }
        options()
        click(main, main.getString(R.string.chat_options_pin))
        waitUntil { server.rows("pins").isNotEmpty() }
        // One pin, linking post 1 to raft 1.
        assertEquals(listOf(1 to 1), server.rows("pins").map { it["post_id"].asInt to it["raft_id"].asInt })

        options()
        click(main, main.getString(R.string.add_note_to_pin))
        val note = latestDialog() as AlertDialog
        // The note dialog has a single text field, which takes the note text.
        views(note.window!!.decorView).filterIsInstance<EditText>().single().setText("Start here")
        note.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The note is saved on the existing pin, and it then shows on the card as well.
        waitUntil { server.rows("pins").single()["comment"]?.asString == "Start here" }
        assertEquals("Start here", server.rows("pins").single()["comment"].asString)
        waitUntil { "Start here" in shownTexts(main) }
        assertTrue(shownTexts(main).toString(), "Start here" in shownTexts(main))

        options()
        click(main, main.getString(R.string.remove_note_from_pin))
        // Removing the note drops the comment field from the pin row rather than leaving it blank.
        waitUntil { !server.rows("pins").single().has("comment") }
        options()
        click(main, main.getString(R.string.chat_options_unpin))
        waitUntil { server.rows("pins").isEmpty() }
        assertTrue(server.rows("pins").isEmpty())
    }

    // Job 41
    @Test
    fun bookmarkAPostSeeItAmongTheBookmarksThenTakeItOut() {
        val main = server.openMain("ada", "ada-pass-1")
        main.binding.bottomNavigationView.selectedItemId = R.id.postsFragment
        // The bookmark icon toggles: the first tap is expected to add user 1 to the post's
        // bookmarked_by, and the second tap to remove them.
        feedCard(main, "Looking for a study partner").findViewById<View>(R.id.post_bookmark_icon).performClick()
        waitUntil { bookmarkedBy(11003).contains(1) }
        assertTrue(bookmarkedBy(11003).contains(1))

        // With the bookmarked-posts filter on, the feed is expected to hold the new bookmark and
        // Welcome to Chess Club, but not Opening traps.
        click(main, main.getString(R.string.filter_by))
        click(main, main.getString(R.string.bookmarked_posts))
        val feed = { listTexts(main.findViewById(R.id.feed_recycler)) }
        waitUntil { "Welcome to Chess Club" in feed() }
        assertTrue(feed().toString(), feed().containsAll(listOf("Looking for a study partner", "Welcome to Chess Club")))
        assertFalse(feed().toString(), "Opening traps" in feed())

        feedCard(main, "Looking for a study partner").findViewById<View>(R.id.post_bookmark_icon).performClick()
        waitUntil { !bookmarkedBy(11003).contains(1) }
        assertFalse(bookmarkedBy(11003).contains(1))
    }

    /**
     * Reads a post's bookmarked_by as ints. A missing field gives an empty list, but a missing
     * post row fails on the non-null assertion.
     */
    private fun bookmarkedBy(post: Int) = server.row("posts", post)!!["bookmarked_by"]?.asJsonArray?.map { it.asInt }.orEmpty()

    // Job 44
    @Test
    fun reportSomeoneElsesPost() {
        val main = server.openMain("ada", "ada-pass-1")
        main.binding.bottomNavigationView.selectedItemId = R.id.postsFragment
        openCardOptions(main, "Next tournament format?")
        // Remove must not be offered to Ada on this post, while report is.
        assertFalse(main.getString(R.string.remove) in shownTexts(main))
        click(main, main.getString(R.string.label_report))
        val report = follow(main, ReportActivity::class.java)
        // The reasons appear after the report screen opens, and the spam reason showing up marks
        // the list as ready.
        waitUntil { report.getString(R.string.report_reason_spam) in shownTexts(report) }
        click(report, report.getString(R.string.report_reason_inappropriate))
        views(report.window.decorView).filterIsInstance<EditText>().single().setText("Off-topic for the club.")
        click(report, report.getString(R.string.send))
        waitUntil { report.isFinishing }
        // The main screen is handed the report's outcome with no intent before its success dialog
        // is awaited.
        handResult(main, null)

        val sent = server.rows("reports").single()
        // The stored report is compared field by field as strings: content type, content id,
        // reason label, comment and reporter id, in that order.
        assertEquals(listOf("post", "4", report.getString(R.string.report_reason_inappropriate), "Off-topic for the club.", "1"),
            listOf("content_type", "content_id", "reason", "comment", "reporter_id").map { sent[it].asString })
        waitUntil { main.getString(R.string.report_success_message) in dialogTexts() }
        assertTrue(dialogTexts().toString(), main.getString(R.string.report_success_message) in dialogTexts())
    }

    /**
     * The three rows of the recurring series; the ones still stored are returned in id order.
     */
    private fun seriesLeft() = listOf(11004, 11005, 11006).filter { server.row("posts", it) != null }

    /**
     * A button of the most recent dialog, which must be an AppCompat AlertDialog, chosen by its
     * DialogInterface constant.
     */
    private fun button(which: Int) = (latestDialog() as AlertDialog).getButton(which)
}
