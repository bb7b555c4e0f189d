/*
 * Drives the post screen under Robolectric against the test backend. Each test signs a user in and
 * opens a post, either from its feed card or through the push-notification extra that openPost
 * sets. It then acts on views found by the posts test kit, which searches the activity and its
 * dialogs and sheets. Checks cover what is shown, the rows the backend stores, and the intents the
 * activity started. Every assertion on asynchronous work is preceded by a waitUntil on the state
 * it reads.
 */
package com.dorralia.raftr.posts

import android.app.DownloadManager
import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.ImageView
import android.widget.TextView
import com.dorralia.raftr.activities.WebViewActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.dorralia.raftr.activities.FullScreenVideoActivity
import com.dorralia.raftr.fullscreenmedia.FullScreenImagesActivity
import com.dorralia.raftr.R
import com.dorralia.raftr.TestBackend
import com.dorralia.raftr.activities.ChooseChannelActivity
import com.dorralia.raftr.follow
import com.dorralia.raftr.feeds.waitUntil
import android.view.View
import com.dorralia.raftr.feeds.listTexts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A post on its own screen: opening it, sharing it, its media, links and topics. */
@RunWith(RobolectricTestRunner::class)
class PostViewTest {

    /**
     * A JUnit rule, so it is set up around each test; openMain, openPost, rows and row all act on
     * it.
     */
    @get:Rule
    val server = TestBackend()

    // Job 38
    @Test
    fun openAPostFromTheFeed() {
        // No notification extra here, so no post opens directly and the feed tab has to be chosen
        // next.
        val main = server.openMain("ada", "ada-pass-1")
        main.binding.bottomNavigationView.selectedItemId = R.id.postsFragment
        // feedCard scrolls the feed from the top until a card showing this title is laid out, then
        // the click opens the post within the main activity.
        feedCard(main, "Opening traps").performClick()
        // The container alone is not enough: the wait also needs the post's body text, which
        // appears only once the post has loaded.
        waitUntil { main.findViewById<View>(R.id.isolated_view_container) != null && "Three traps every beginner falls into." in shownTexts(main) }

        assertTrue(main.findViewById<View>(R.id.isolated_view_container).isShown)
        assertEquals("Opening traps", main.findViewById<TextView>(R.id.title).text.toString())
        // The pager's adapter holds one page per image, and this post has two images.
        assertEquals(2, main.findViewById<ViewPager2>(R.id.images_pager).adapter!!.itemCount)
        assertEquals("2", main.findViewById<TextView>(R.id.post_react_text).text.toString())
        // The comment box may live in a sheet or dialog, so allViews searches those windows as
        // well as the activity's.
        assertTrue(allViews(main).any { it.id == R.id.add_comment_widget && it.isShown })
    }

    // Job 42
    @Test
    fun shareAPostOutsideTheAppWithAShortLink() {
        // openPost passes pk 1 as the notification extra and waits for this text, so the post is
        // already loaded when the clicks start.
        val main = server.openPost("ada", "ada-pass-1", 1, "Introduce yourself below!")
        click(main, R.id.post_share_container)
        // The share container opens a menu, and the share-link entry is found there by its shown
        // label.
        click(main, main.getString(R.string.label_share_link))
        // Peeking leaves the intent queued, so nextStartedActivity below still returns it.
        waitUntil { shadowOf(main).peekNextStartedActivity()?.action == Intent.ACTION_CHOOSER }

        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // single fails when no row or more than one row points at post 1, so a second share within
        // this test would break the check.
        val link = server.rows("short_urls").single { it["url"].asString.contains("/post/1/") }
        // The stored long URL must match exactly, query order included, so any new or reordered
        // parameter fails here.
        assertEquals("https://northfield.example/post/1/?invited_by=1&utm_source=1&utm_term=northfield&utm_campaign=share", link["url"].asString)
        val text = send.getStringExtra(Intent.EXTRA_TEXT)!!
        // Only the tail of the shared text is checked: the club name, then the short host and the
        // stored row's key.
        assertTrue(text, text.endsWith("Chess Club: https://go.shortlink.example/" + link["key"].asString))
    }

    // Job 43
    @Test
    fun shareAnEventToAChannel() {
        val main = server.openPost("ada", "ada-pass-1", 2, "Five-minute games, boards provided.")
        click(main, R.id.post_share_container)
        click(main, main.getString(R.string.label_share_as_message))
        // The channel picker is a separate activity, taken over through follow.
        val chooser = follow(main, ChooseChannelActivity::class.java)
        waitUntil { "general" in shownTexts(chooser) }
        // Only Ada's own channels: not "tournaments" of her Chess Club, which she isn't in.
        assertTrue(shownTexts(chooser).toString(), "strategy" in shownTexts(chooser) && "tournaments" !in shownTexts(chooser))
        click(chooser, "general")
        click(chooser, R.id.invite_people_next)
        // Choosing a channel and pressing next sends the message; the wait polls stored messages
        // for one tied to post 2.
        waitUntil { server.rows("messages").any { it["post_id"]?.asInt == 2 } }

        val message = server.rows("messages").single { it["post_id"]?.asInt == 2 }
        // The message is stored in chatroom 1 with author 1, the signed-in user.
        assertEquals(1, message["chatroom_id"].asInt)
        assertEquals(1, message["author_id"].asInt)
        // The success message shows in a dialog, so it is read from the latest dialog rather than
        // from the activity.
        assertTrue(chooser.getString(R.string.shared_channel_event_success) in dialogTexts())
    }

    // Job 45
    @Test
    fun viewAPostsImagesFullScreen() {
        val main = server.openPost("ada", "ada-pass-1", 11008, "Three traps every beginner falls into.")
        val pager = main.findViewById<ViewPager2>(R.id.images_pager)
        // ViewPager2 keeps its pages in an inner RecyclerView at child 0; once that RecyclerView
        // has children, a page has been bound.
        waitUntil { (pager.getChildAt(0) as RecyclerView).childCount > 0 }
        // The first ImageView with a click listener in the pager's tree is the first bound image
        // page.
        views(pager).first { it is ImageView && it.hasOnClickListeners() }.performClick()
        val images = follow(main, FullScreenImagesActivity::class.java)

        // The full-screen activity receives the image URLs in order in its IMAGES_LIST extra and
        // shows one pager page per URL.
        assertEquals(listOf("https://cdn.example/posts/11008/trap-1.png", "https://cdn.example/posts/11008/trap-2.png"),
            images.intent.getStringArrayListExtra(FullScreenImagesActivity.IMAGES_LIST))
        assertEquals(2, images.findViewById<ViewPager2>(R.id.images_view_pager).adapter!!.itemCount)
    }

    @Test
    fun playAPostsVideoFullScreenAndDownloadIt() {
        val main = server.openPost("ada", "ada-pass-1", 11009, "The recording of Tuesday's lecture.")
        click(main, R.id.player_container)
        val player = follow(main, FullScreenVideoActivity::class.java)
        // The player gets the streaming URL, which differs from the download URL checked below.
        assertEquals("https://cdn.example/videos/11009/lecture.mp4", player.video?.url)

        // The download button sits on the post screen, not in the player, so this click goes to
        // main.
        click(main, R.id.download_video_button)
        // Robolectric's DownloadManager shadow records enqueued requests without downloading, so
        // the count and URI can be read back.
        val downloads = shadowOf(main.getSystemService(DownloadManager::class.java))
        assertEquals(1, downloads.requestCount)
        assertEquals("https://cdn.example/videos/11009/lecture-download.mp4", shadowOf(downloads.getRequest(0)).uri.toString())
    }

    // Job 46
    @Test
    fun openLinksOfAPostAShortLinkIntoTheAppAWebPageInTheBrowser() {
        val main = server.openPost("ada", "ada-pass-1", 11010, "Weekly reading")
        // A short link is handled inside the app and opens the post it points to on this same
        // screen, so that post's text appears.
        tapLink(main, "https://go.shortlink.example/traps11")
        waitUntil { "Three traps every beginner falls into." in shownTexts(main) }
        assertTrue(shownTexts(main).toString(), "Three traps every beginner falls into." in shownTexts(main))

        main.onBackPressedDispatcher.onBackPressed()
        // Going back returns to the post that holds the links, and its title is awaited before the
        // second tap.
        waitUntil { "Weekly reading" in shownTexts(main) }
        tapLink(main, "https://handbook.example/laws")
        // A plain web link starts the app's own WebViewActivity, with the address in its url
        // extra.
        val browser = shadowOf(main).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, browser.component?.className)
        assertEquals("https://handbook.example/laws", browser.getStringExtra("url"))
    }

    // Job 47
    @Test
    fun filterThePostsFeedByAPostsTopic() {
        val main = server.openPost("ada", "ada-pass-1", 11003, "Anyone free on Tuesdays?")
        // Tapping the topic label opens a sheet of topics to filter the feed by.
        click(main, "Games")
        val sheet = latestDialog()!!
        waitUntil { "♟️ Games" in shownTexts(sheet) }
        val games = views(sheet.window!!.decorView).first { it is TextView && it.text == "♟️ Games" }
        // The click goes to the first of the text view and its ancestors that has a click
        // listener.
        generateSequence(games) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        views(sheet.window!!.decorView).first { it.id == R.id.done_button }.performClick()
        // Done switches to the posts tab and closes the sheet; both are awaited before the feed is
        // read.
        waitUntil { main.binding.bottomNavigationView.selectedItemId == R.id.postsFragment && !sheet.isShowing }
        // A lambda, so each call reads the list afresh while it reloads.
        val feed = { listTexts(main.findViewById(R.id.feed_recycler)) }
        // One post of the topic must appear and one of another topic must be gone, which shows the
        // filter has been applied.
        waitUntil { "Looking for a study partner" in feed() && "Weekly review session" !in feed() }

        assertTrue(feed().toString(), "Looking for a study partner" in feed())
        assertFalse(feed().toString(), "Weekly review session" in feed())
    }

    /** Taps the link [url] in the post's text. */
    private fun tapLink(main: android.app.Activity, url: String) {
        val text = main.findViewById<TextView>(R.id.post_text)
        // The post's text must be a Spanned carrying ClickableSpans; a plain String would make
        // this cast fail.
        val spanned = text.text as Spanned
        // Picks the span whose covered text equals url exactly; first throws when no link shows
        // that address.
        val link = spanned.getSpans(0, spanned.length, ClickableSpan::class.java)
            .first { spanned.subSequence(spanned.getSpanStart(it), spanned.getSpanEnd(it)).toString() == url }
        // Calling onClick directly bypasses touch handling by position.
        link.onClick(text)
        // The condition is never true, so this call only lets pending work run for its whole
        // limit.
        waitUntil(2) { false }
    }
}
