/*
 * Robolectric tests of the posts tab. The Before step opens the app with a stored session, selects
 * the tab and waits for a known post, so each test begins on a loaded feed held in main. feed()
 * reads every row by scrolling the feed list from end to end. The filter and sort tests keep only
 * titles in TITLES, so they compare which known posts remain and in what order. Filters are picked
 * by tapping the labels the menus show, and letTimePass gives the reloaded feed time to arrive.
 */
package com.dorralia.raftr.feeds

import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.R
import com.dorralia.raftr.TestBackend
import com.dorralia.raftr.main.ui.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PostsFeedTest {

    @get:Rule
    val server = TestBackend()

    @After
    fun close() = closeMain()

    private lateinit var main: MainActivity

    @Before
    fun openPostsTab() {
        main = openMain(server)
        main.binding.bottomNavigationView.selectedItemId = R.id.postsFragment
        assertShown(main, "Openings to learn")
    }

    private fun feed(): List<String> = listTexts(main.findViewById<RecyclerView>(R.id.feed_recycler))

    // Job 20
    @Test
    fun postsTabShowsThePostsOfMyRafts() {
        val feed = feed()
        assertTrue(feed.toString(), feed.containsAll(listOf("Next tournament format?", "Openings to learn", "Welcome to Chess Club")))
        assertFalse(feed.toString(), "Favourite silent films" in feed)
        assertFalse(feed.toString(), "Robot demo day" in feed)
    }

    // Job 21
    @Test
    fun filterPostsFeedByCommunityAndContentType() {
        tap(main, "Filter by")
        tap(main, "Posts in my community")
        assertShown(main, "Favourite silent films")
        tap(main, "All content")
        tap(main, "Lists only")
        assertShown(main, "Lists only")
        letTimePass()
        assertEquals(listOf("Openings to learn"), feed().filter { it in TITLES })
    }

    @Test
    fun scrollingToTheEndAddsTheNextPage() {
        // Reading the feed scrolls its list to the end. letTimePass then gives the next page time
        // to arrive, and the second read expects both the first page and the later notes.
        assertFalse("Study notes 14" in feed())
        letTimePass()
        val feed = feed()
        assertTrue(feed.toString(), feed.containsAll(listOf("Next tournament format?", "Study notes 13", "Study notes 14")))
    }

    @Test
    fun bookmarksTopicsAndHotSortingChangeWhatTheFeedHolds() {
        tap(main, "Filter by")
        tap(main, "Bookmarked posts")
        letTimePass()
        assertEquals(listOf("Welcome to Chess Club"), feed().filter { it in TITLES })

        tap(main, "Bookmarked posts")
        tap(main, "Posts in my community")
        tap(main, "Topics")
        assertShown(main, "🎬 Film")
        tap(main, "🎬 Film")
        tap(main, "Done")
        letTimePass()
        assertEquals(listOf("Favourite silent films", "Outdoor movie screening"), feed().filter { it in TITLES })

        tap(main, "Film")
        tap(main, "Hot")
        letTimePass()
        val hot = feed().filter { it in TITLES }
        // Under Hot, only the relative order of two known posts is checked, not the full list.
        assertTrue(hot.toString(), hot.indexOf("Welcome to Chess Club") < hot.indexOf("Openings to learn"))
    }

    private companion object {
        val TITLES = setOf(
            "Next tournament format?", "Openings to learn", "Welcome to Chess Club", "Favourite silent films",
            "Friday Blitz Night", "Outdoor movie screening", "Away tournament",
        )
    }
}
