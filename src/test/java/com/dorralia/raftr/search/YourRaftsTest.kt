/*
 * Reaches the full results list of the user's own rafts and of popular rafts by posting each "see
 * all" event to the app's bus while the Events tab is open. It then checks which rafts each list
 * shows. Each event is posted only after EventsFragment is current, and back navigation must
 * return there before the second event is posted. closeMain ends the activity after the test.
 */
package com.dorralia.raftr.search

import com.dorralia.raftr.R
import com.dorralia.raftr.TestBackend
import com.dorralia.raftr.events.posts.SeeAllPopularPostsFeedRaftsEvent
import com.dorralia.raftr.events.posts.SeeAllYourPostsFeedRaftsEvent
import com.dorralia.raftr.feeds.assertShown
import com.dorralia.raftr.feeds.closeMain
import com.dorralia.raftr.feeds.openMain
import com.dorralia.raftr.feeds.waitUntil
import com.dorralia.raftr.fragments.EventsFragment
import com.dorralia.raftr.fragments.SearchResultsFragment
import com.dorralia.raftr.rafts.current
import com.dorralia.raftr.rafts.textsOf
import com.dorralia.raftr.utils.BusProvider
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** "See all" of the user's own or of the popular rafts (job 166), from the Events tab. */
@RunWith(RobolectricTestRunner::class)
class YourRaftsTest {

    /**
     * Gives the test its own backend with the seeded rafts the lists are checked against.
     */
    @get:Rule
    val server = TestBackend()

    /**
     * Ends the activity that openMain started, so a later test starts fresh.
     */
    @After
    fun close() = closeMain()

    // Job 166
    @Test
    fun seeAllYourOrPopularRafts() {
        val main = openMain(server)
        main.binding.bottomNavigationView.selectedItemId = R.id.eventsFragment
        // Waiting for the Events screen means the results open over it, so back returns there.
        check(waitUntil { main.current<EventsFragment>() != null })
        // No screen posts these events; they are posted as its "see all" would.
        BusProvider.getInstance().post(SeeAllYourPostsFeedRaftsEvent())
        check(waitUntil { main.current<SearchResultsFragment>() != null })
        assertShown(main, "Photo Walks")
        val yours = textsOf(main.current<SearchResultsFragment>())
        // The user's own list holds Chess Club but not Board Games Night.
        assertTrue(yours.toString(), "Chess Club" in yours && "Board Games Night" !in yours)

        main.onBackPressedDispatcher.onBackPressed()
        // The second event is posted only once the Events screen is current again.
        check(waitUntil { main.current<EventsFragment>() != null })
        BusProvider.getInstance().post(SeeAllPopularPostsFeedRaftsEvent())
        check(waitUntil { main.current<SearchResultsFragment>() != null })
        assertShown(main, "Board Games Night")
        // Endgame Circle stays out of the popular list.
        assertFalse(textsOf(main.current<SearchResultsFragment>()).contains("Endgame Circle"))
    }
}
