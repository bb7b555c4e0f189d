/*
 * Each test opens the app, selects a tab by its bottom-navigation id and waits for a known item so
 * the tab has loaded. It then presses the help button and taps the take-the-tour choice.
 * followSteps expects each title in turn and taps Continue, or the tab's own last button on the
 * final step. Titles come from string resources, so the checks follow the app's wording.
 */
package com.dorralia.raftr.feeds

import android.view.View
import com.dorralia.raftr.R
import com.dorralia.raftr.TestBackend
import com.dorralia.raftr.main.ui.MainActivity
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The tours of Home, Posts and Events, from the help button of each tab, step by step. */
@RunWith(RobolectricTestRunner::class)
class ToursTest {

    @get:Rule
    val server = TestBackend()

    @After
    fun close() = closeMain()

    private fun takeTour(tab: Int, shownFirst: String): MainActivity {
        val main = openMain(server)
        main.binding.bottomNavigationView.selectedItemId = tab
        assertShown(main, shownFirst)
        main.findViewById<View>(R.id.help_button).performClick()
        assertShown(main, main.getString(R.string.take_the_tour))
        tap(main, main.getString(R.string.take_the_tour))
        return main
    }

    /** Each title shows in turn, and the step's button leads to the next. */
    private fun followSteps(main: MainActivity, titles: List<String>, lastButton: Int) {
        titles.forEachIndexed { index, title ->
            assertShown(main, title)
            tap(main, main.getString(if (index == titles.lastIndex) lastButton else R.string.continue_label))
        }
    }

    @Test
    fun homeTourShowsItsEightSteps() {
        val main = takeTour(R.id.homeFragment, "Board 3 is free tonight.")
        // Home's first four titles are built from the step-1 title by replacing every "1" with the
        // step number, so for step 3 each "1" in that text becomes "3". The last four titles are
        // fixed labels.
        followSteps(main, (1..4).map { main.getString(R.string.home_tour_step_1_title).replace("1", "$it") } +
            listOf("Community", "Events", "Posts", "Profile"), R.string.finish_tour)
    }

    @Test
    fun postsTourShowsItsTwoSteps() {
        val main = takeTour(R.id.postsFragment, "Openings to learn")
        followSteps(main, listOf(main.getString(R.string.posts_tour_step_1_title), main.getString(R.string.posts_tour_step_2_title)), R.string.done)
    }

    @Test
    fun eventsTourShowsItsSevenSteps() {
        val main = takeTour(R.id.eventsFragment, "Away tournament")
        followSteps(main, (1..7).map { main.getString(R.string.events_tour_step_1_title).replace("1", "$it") }, R.string.finish_tour)
    }
}
