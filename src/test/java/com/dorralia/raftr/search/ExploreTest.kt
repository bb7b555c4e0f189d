/*
 * Opens the app through the shared openMain helper, switches the bottom bar to the explore tab,
 * and checks the sections, cards and actions it shows against the backend's seeded data.
 * openExplore returns only once "Rafts to join" is shown, so every test starts on a loaded page.
 * Screen checks read every shown text through allTexts, while store checks go to the backend
 * directly. closeMain runs after each test to end the activity that openMain started.
 */
package com.dorralia.raftr.search

import com.dorralia.raftr.R
import com.dorralia.raftr.TestBackend
import com.dorralia.raftr.feeds.allTexts
import com.dorralia.raftr.feeds.assertShown
import com.dorralia.raftr.feeds.closeMain
import com.dorralia.raftr.feeds.openMain
import com.dorralia.raftr.feeds.tap
import com.dorralia.raftr.feeds.waitUntil
import com.dorralia.raftr.fragments.RaftFrontPageFragment
import com.dorralia.raftr.fragments.SectionDetailFragment
import com.dorralia.raftr.main.ui.MainActivity
import com.dorralia.raftr.rafts.current
import com.dorralia.raftr.rafts.raft
import com.dorralia.raftr.rafts.tapInRow
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Community (explore) tab of Northfield (jobs 161-164), as Ada opens it from the bottom bar. */
@RunWith(RobolectricTestRunner::class)
class ExploreTest {

    /**
     * Each test gets a new backend along with its own instance of this class.
     */
    @get:Rule
    val server = TestBackend()

    /**
     * Ends the activity after each test so that the next openMain starts from scratch.
     */
    @After
    fun close() = closeMain()

    private fun openExplore(): MainActivity {
        val main = openMain(server)
        // Setting selectedItemId switches tabs as a tap on the bottom bar would.
        main.binding.bottomNavigationView.selectedItemId = R.id.exploreFragment
        assertShown(main, "Rafts to join")
        return main
    }

    // Job 161
    @Test
    fun exploreShowsTheSectionsOfTheDefaultPage() {
        val main = openExplore()
        listOf("Discover", "Campus life", "Class of 2024", "Hugo Chessman", "Fresh posts", "Raft spotlight", "Board Games Night", "Welcome week starts Monday")
            .forEach { assertShown(main, it) }
        // Sections from other pages or other places must not appear; on failure the message lists
        // every shown text.
        assertFalse(allTexts(main).toString(), allTexts(main).any { "Staff picks" in it || "Lakeside only" in it })
    }

    // Job 162
    @Test
    fun seeAllOfASection() {
        val main = openExplore()
        main.tapInRow("Rafts to join", R.id.section_see_all)
        // check fails the test if the section's detail screen never becomes the current fragment.
        check(waitUntil { main.current<SectionDetailFragment>() != null })
        assertShown(main, "Quiet Study")
        assertShown(main, "Board Games Night")
        assertFalse(allTexts(main).toString(), allTexts(main).contains("Chess Club"))
    }

    // Job 163
    @Test
    fun changeTheCommunityLocation() {
        val main = openExplore()
        assertShown(main, "Near the student center")
        assertFalse(allTexts(main).contains("Near the library"))
        // The location is changed from the row of the location section itself.
        main.tapInRow("Near the student center", R.id.section_change_location)
        tap(main, "Main Library")
        tap(main, "Done")
        assertShown(main, "Near the library")
        // Picking a place is saved on the first stored user as google_place_id "cl-2".
        assertTrue(server.backend.store().all("users")[0].asJsonObject["google_place_id"].asString == "cl-2")
        // The new location's section replaces the old one instead of being added beside it.
        assertFalse(allTexts(main).contains("Near the student center"))
    }

    // Job 164
    @Test
    fun raftCardQuickActions() {
        val main = openExplore()
        assertShown(main, "Reef Watchers")
        assertTrue(allTexts(main).toString(), "Public" in allTexts(main))
        // The card's more button shows the non-member state, from which Join is offered.
        main.tapInRow("Reef Watchers", R.id.more_button)
        assertShown(main, "You are not a member of this raft.")
        tap(main, "Join raft")
        // Joining opens the raft's front page; if it never does, the failure lists the shown
        // texts.
        check(waitUntil { main.current<RaftFrontPageFragment>() != null }) { allTexts(main).toString() }
        assertShown(main, "Reef Watchers")
    }
}
