/*
 * Robolectric tests of the community Events tab, its filters and its sort options. Before each
 * test, the main screen opens on the tab and waits until the last card of the default list shows.
 * events() reads the recycler's texts and keeps only titles in EVENTS, in display order, so
 * assertions compare ordered lists. Each filter or sort change is followed by letTimePass before
 * the list is read again.
 */
package com.dorralia.raftr.feeds

import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.R
import com.dorralia.raftr.TestBackend
import com.dorralia.raftr.main.ui.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EventsFeedTest {

    @get:Rule
    val server = TestBackend()

    @After
    fun close() = closeMain()

    /**
     * lateinit because the Before method assigns it after JUnit has built the class; reading it
     * before then throws.
     */
    private lateinit var main: MainActivity

    @Before
    fun openEventsTab() {
        main = openMain(server)
        main.binding.bottomNavigationView.selectedItemId = R.id.eventsFragment
        assertShown(main, "Away tournament")
    }

    /**
     * Keeping only EVENTS entries drops dates, counters and other card texts, so a title missing
     * from EVENTS never appears in the result.
     */
    private fun events(): List<String> =
        listTexts(main.findViewById<RecyclerView>(R.id.events_recycler)).filter { it in EVENTS }

    // Job 24
    @Test
    fun eventsTabShowsTheUpcomingEventsOfTheCommunity() {
        assertEquals(listOf("Friday Blitz Night", "Outdoor movie screening", "Endgame workshop", "Away tournament"), events())
    }

    // Job 25
    @Test
    fun filterEventsByMyRaftsAndMySchedule() {
        tap(main, main.getString(R.string.filter_by))
        tap(main, main.getString(R.string.events_in_my_rafts))
        letTimePass()
        assertEquals(listOf("Friday Blitz Night", "Endgame workshop", "Away tournament"), events())

        // The second tap on the raft filter turns it off before My schedule is chosen, so the last
        // list reflects the schedule filter alone.
        tap(main, main.getString(R.string.events_in_my_rafts))
        tap(main, main.getString(R.string.my_schedule))
        letTimePass()
        assertEquals(listOf("Friday Blitz Night"), events())
    }

    @Test
    fun topicLocationGroupsAndHotChangeWhatTheFeedHolds() {
        tap(main, main.getString(R.string.topics))
        assertShown(main, "🎬 Film")
        tap(main, "🎬 Film")
        tap(main, "Done")
        letTimePass()
        assertEquals(listOf("Outdoor movie screening"), events())
        // Tapping Film inside filters_list removes that filter, so the location check that follows
        // sees only its own filter.
        tap(main, "Film", main.findViewById(R.id.filters_list))

        tap(main, main.getString(R.string.location))
        assertShown(main, "1 College Way")
        tap(main, "Student Center")
        tap(main, main.getString(R.string.done))
        letTimePass()
        assertEquals(listOf("Friday Blitz Night", "Outdoor movie screening"), events())
        tap(main, "Student Center", main.findViewById(R.id.filters_list))

        tap(main, main.getString(R.string.your_groups))
        letTimePass()
        assertEquals(listOf("Endgame workshop"), events())
        tap(main, main.getString(R.string.your_groups))

        tap(main, main.getString(R.string.hot))
        letTimePass()
        // Hot changes the order, so only the first title is checked here.
        assertEquals("Friday Blitz Night", events().first())

        // A date range stays in force when the sort changes.
        tap(main, main.getString(R.string.upcoming))
        tap(main, main.getString(R.string.next_week))
        letTimePass()
        // Compared as sets because Hot reorders the titles; Away tournament must fall outside next
        // week, which shows that the range filtered the list.
        val nextWeek = events().toSet()
        tap(main, main.getString(R.string.hot))
        letTimePass()
        assertEquals(nextWeek, events().toSet())
        assertTrue("Away tournament" !in nextWeek)
    }

    private companion object {
        /**
         * Holds every event title the fixtures can show; add a title here when a fixture event is
         * added, or events() drops it.
         */
        val EVENTS = setOf(
            "Friday Blitz Night", "Outdoor movie screening", "Endgame workshop", "Away tournament", "Sunrise Hike",
            "Robot demo day", "Simultaneous exhibition",
        )
    }
}
