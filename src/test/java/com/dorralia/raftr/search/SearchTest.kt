package com.dorralia.raftr.search

import android.view.View
import android.widget.EditText
import com.dorralia.raftr.R
import com.dorralia.raftr.TestBackend
import com.dorralia.raftr.rotateClosesTheSheet
import com.dorralia.raftr.feeds.allTexts
import com.dorralia.raftr.feeds.waitUntil
import com.dorralia.raftr.fragments.SearchFragment
import com.dorralia.raftr.fragments.SearchResultsFragment
import com.dorralia.raftr.main.ui.MainActivity
import com.dorralia.raftr.rafts.current
import com.dorralia.raftr.rafts.dialogTexts
import com.dorralia.raftr.rafts.openRaft
import com.dorralia.raftr.rafts.raft
import com.dorralia.raftr.rafts.shows
import com.dorralia.raftr.rafts.startApp
import com.dorralia.raftr.rafts.tap
import com.dorralia.raftr.rafts.textsOf
import com.dorralia.raftr.waitFor
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Search and its results (jobs 156-160), as Ada of Northfield runs them from Home's search bar. */
@RunWith(RobolectricTestRunner::class)
class SearchTest {

    @get:Rule
    val server = TestBackend()

    /** Home, then the header's search bar. */
    private fun openSearch(email: String = "ada@northfield.example", password: String = "ada-pass-1"): MainActivity {
        val main = server.startApp(email, password)
        // The header's search bar takes taps once Home has set itself up.
        val bar = main.findViewById<View>(R.id.header_search_bar)
        check(waitUntil { bar.hasOnClickListeners() })
        bar.performClick()
        check(waitUntil { main.current<SearchFragment>() != null })
        return main
    }

    // Job 156
    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun searchShowsRecentSearchesResultsAndSuggestions() {
        // Dara has no history: she is offered people, then rafts, and on a phone-sized screen
        // a person and a raft that share pk 1 are laid out together.
        val dara = openSearch("dara@northfield.example", "dara-pass-13010")
        dara.composeShows("Suggested")
        dara.composeShows("Ada Sample")
        dara.composeShows("Chess Club")

        val main = openSearch()
        main.composeShows("Hiking Crew")
        main.composeShows("film night")
        assertFalse(composeTexts(main).any { "ben's own search" in it })

        main.composeType("chess")
        main.composeShows("Chess Club")
        main.composeTap("Hugo Chessman")
        assertTrue(waitUntil {
            server.backend.store().all("search_history").any { it.asJsonObject.let { h -> h["object_id"]?.asInt == 17001 && h["content_type"].asString == "USER" } }
        })
    }

    /** The full results of [query], opened from the search screen's "see all". */
    private fun seeAll(query: String): MainActivity {
        val main = openSearch()
        main.composeType(query)
        main.composeTap("See all results for “$query”")
        check(waitUntil { main.current<SearchResultsFragment>() != null })
        return main
    }

    private fun MainActivity.results() = textsOf(current<SearchResultsFragment>())

    // Job 157
    @Test
    fun fullResultsByType() {
        val main = seeAll("chess")
        main.shows("Hugo Chessman")
        main.shows("Chess Club")
        main.tap("People")
        waitFor { "Chess Club" !in main.results() }
        listOf("Hugo Chessman", "Iris Chessmore", "Jon Chessley").forEach { main.shows(it) }
        // The chosen type's close button brings back every type.
        main.findViewById<View>(R.id.selected_filter_close).performClick()
        main.shows("Chess Club #general")
        main.tap("Rafts")
        waitFor { "Hugo Chessman" !in main.results() }
        main.shows("Chess Club")
        assertFalse(main.results().toString(), "Iris Chessmore" in main.results())

        // Every type again, then a query typed anew in the screen's field: it searches again
        // (once typing pauses), and scrolling pages past the first 20 results.
        main.findViewById<View>(R.id.selected_filter_close).performClick()
        main.shows("Chess Club #general")
        main.findViewById<EditText>(R.id.search_results_query).setText("e")
        check(waitUntil { "Ben Example" in main.results() }) { main.results() }
        // Scrolled through, the list shows the second page, where Reef Watchers is.
        check(waitUntil { "Reef Watchers" in allTexts(main) }) { allTexts(main) }
        // The scrolled list lays itself out again before the next test's start ends this screen.
        waitUntil(1) { false }
    }

    // Job 48
    @Test
    fun sharedByFilterOfThePostsResults() {
        val main = seeAll("club")
        main.tap("Posts")
        check(waitUntil { allTexts(main).containsAll(listOf("Club T-shirt colour?", "Welcome to Chess Club")) }) { allTexts(main) }
        main.tap("Shared by")
        main.tap("Ben Example")
        main.tap("Done")
        // Only Ben's post is left, with his name on the filter.
        check(waitUntil { "Club T-shirt colour?" !in main.results() && "Welcome to Chess Club" in main.results() }) { main.results() }
        assertTrue(main.results().toString(), main.results().count { it == "Ben Example" } == 2)
    }

    // Job 158
    @Test
    fun advancedPeopleFilters() {
        val main = seeAll("ches")
        main.tap("People")
        main.shows("Iris Chessmore")
        main.tap("Class year")
        main.tap("Class of 2024")
        waitFor { "Jon Chessley" !in main.results() }
        assertTrue(main.results().toString(), "Hugo Chessman" in main.results() && "Iris Chessmore" in main.results() && "Jon Chessley" !in main.results())
        main.tap("Company")
        main.tap("Harbor Bank")
        waitFor { "Hugo Chessman" !in main.results() }
        assertTrue(main.results().toString(), "Iris Chessmore" in main.results() && "Hugo Chessman" !in main.results())
        // The community filter's sheet, open as the device turns.
        main.findViewById<View>(R.id.filter_community).performClick()
        main.shows("Lakeside Institute")
        assertTrue(rotateClosesTheSheet(main, "Lakeside Institute"))
    }

    // Job 159
    @Test
    fun joinARaftFromTheResults() {
        val main = seeAll("board")
        main.tap("Rafts")
        main.shows("Board Games Night")
        main.tap("Join")
        waitFor { server.raft(12004)["members"].asJsonObject.has("1") }
        assertTrue(server.raft(12004)["members"].asJsonObject.has("1"))

        // A channel she isn't in: Join on its row, then the row opens its chat.
        main.onBackPressedDispatcher.onBackPressed()
        main.composeType("tourn")
        main.composeTap("See all results for “tourn”")
        // The result cards offer no Join; the channels list does, on the rows she may join.
        main.shows("Chess Club #tournaments")
        assertFalse(main.results().toString(), "Join" in main.results())
        main.tap("Channels")
        main.shows("tournaments")
        main.tap("Join")
        val members = { server.backend.store().all("chatrooms").map { it.asJsonObject }.first { it["pk"].asInt == 2 }["members"].asJsonArray.map { it.asInt } }
        waitFor { 1 in members() }
        assertTrue(members().toString(), 1 in members())
        main.tap("tournaments")
        main.shows("Chess tournament brackets are out.")
        assertFalse(dialogTexts().toString(), "Oops!" in dialogTexts())
    }

    // Job 160
    @Test
    fun browseARaftTopic() {
        val main = server.openRaft("ada@northfield.example", "ada-pass-1", 1)
        main.tap("Info")
        main.tap("Games")
        check(waitUntil { main.current<SearchResultsFragment>() != null })
        listOf("Chess Club", "Board Games Night", "Book Club").forEach { main.shows(it) }
        assertFalse(main.results().toString(), "Hiking Crew" in main.results() || "Quiet Study" in main.results())
    }
}
