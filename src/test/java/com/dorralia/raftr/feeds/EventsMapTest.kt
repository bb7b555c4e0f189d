/*
 * Robolectric tests of the events map. openMap starts the app through openMain with a stored
 * session, switches the bottom navigation to the events tab, waits for an event's location text
 * and taps it, then lets backend answers arrive. The TestBackend rule serves the data, and the
 * After hook closes every opened activity so no screen outlives a test.
 */
package com.dorralia.raftr.feeds

import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.dorralia.raftr.R
import com.dorralia.raftr.TestBackend
import com.dorralia.raftr.main.ui.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EventsMapTest {

    @get:Rule
    val server = TestBackend()

    @After
    fun close() = closeMain()

    private fun openMap(): MainActivity {
        val main = openMain(server)
        main.binding.bottomNavigationView.selectedItemId = R.id.eventsFragment
        assertShown(main, "Main Library lawn")
        tap(main, "Main Library lawn")
        letTimePass()
        return main
    }

    /**
     * ViewPager2 keeps its pages in a RecyclerView that is its first child, so listTexts scrolls
     * that list to collect the text of every card, not only the one on screen.
     */
    private fun cards(main: MainActivity) = listTexts(main.findViewById<ViewPager2>(R.id.events_pager).getChildAt(0) as RecyclerView)

    // Job 26
    @Test
    fun eventLocationOpensTheEventsMapOnThatEvent() {
        val main = openMap()

        val host = main.supportFragmentManager.findFragmentById(R.id.nav_host_home) as NavHostFragment
        assertEquals(R.id.eventsMapFragment, host.navController.currentDestination?.id)
        val pager = main.findViewById<ViewPager2>(R.id.events_pager)
        assertTrue(texts(pager).toString(), "Outdoor movie screening" in texts(pager))
        val cards = cards(main)
        assertTrue(cards.toString(), cards.containsAll(listOf("Friday Blitz Night", "Outdoor movie screening", "Away tournament")))
    }

    @Test
    fun topicFilterOnTheMapChangesItsEvents() {
        val main = openMap()
        tap(main, main.getString(R.string.topics), main.findViewById(R.id.events_filters_list))
        assertShown(main, "🎬 Film")
        tap(main, "🎬 Film")
        tap(main, "Done")
        letTimePass()
        // Filtering by EVENTS drops the other text on the cards and keeps their order, so with
        // Film chosen only the film event should be left.
        assertEquals(listOf("Outdoor movie screening"), cards(main).filter { it in EVENTS })
    }

    private companion object {
        val EVENTS = setOf("Friday Blitz Night", "Outdoor movie screening", "Endgame workshop", "Away tournament")
    }
}
