/*
 * Edits the second event of the seeded Go Study Group series (posts 14010 to 14012) as Leo and
 * checks which posts the backend renamed, once with the all-events choice and once with
 * just-this-one. renameSecondOccurrence goes from the events tab to the card and then to the
 * composer, sets the title, and saves with the chosen scope. seriesTitles reads each of the three
 * posts' event titles from the store, keyed by pk.
 */
package com.dorralia.raftr.events

import android.widget.EditText
import com.dorralia.raftr.R
import com.dorralia.raftr.TestBackend
import com.dorralia.raftr.composer.EventComposerActivity
import com.dorralia.raftr.feeds.assertShown
import com.dorralia.raftr.feeds.tap
import com.dorralia.raftr.feeds.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EventEditTest {

    @get:Rule
    val server = TestBackend()

    @After
    fun close() = closeAll()

    /** Leo edits the second "Go Study Group" of the series to [title], and saves it for [which] of the series. */
    private fun renameSecondOccurrence(title: String, which: Int) {
        val main = openAs(server, "leo")
        main.binding.bottomNavigationView.selectedItemId = R.id.eventsFragment
        assertShown(main, "Go Study Group")
        // Index 1 picks the second Go Study Group card.
        cardView(main, "Go Study Group", 1).performClick()
        assertShown(main, main.getString(R.string.edit))
        tap(main, main.getString(R.string.edit))
        val composer = startNext(main, EventComposerActivity::class.java)
        assertShown(composer, "Go Study Group")
        composer.findViewById<EditText>(R.id.post_title).setText(title)
        tap(composer, composer.getString(R.string.save))
        // Saving asks which events to change, and [which] is the string resource of the chosen
        // answer.
        tap(composer, composer.getString(which))
        // The wait ends as soon as any post carries the new title, so later renames in a series
        // may still be pending.
        waitUntil { server.backend.store().all("posts").any { it.asJsonObject["title"]?.asString == title } }
    }

    private fun seriesTitles(): Map<Int, String> = server.backend.store().all("posts").map { it.asJsonObject }
        .filter { it["pk"].asInt in 14010..14012 }.associate { it["pk"].asInt to it["event"].asJsonObject["title"].asString }

    // Job 102
    @Test
    fun editEveryEventOfASeriesFromOneOfThem() {
        renameSecondOccurrence("Go Review Night", R.string.recurring_edit_all_events)
        // All three renames may not have landed when the helper returns, so the test waits again.
        waitUntil { seriesTitles().values.all { it == "Go Review Night" } }
        assertEquals(mapOf(14010 to "Go Review Night", 14011 to "Go Review Night", 14012 to "Go Review Night"), seriesTitles())
    }

    @Test
    fun editJustOneEventOfASeries() {
        // No further wait is needed, since the single rename is already stored when the helper
        // returns.
        renameSecondOccurrence("Go Review Night", R.string.recurring_edit_just_this)
        assertEquals(mapOf(14010 to "Go Study Group", 14011 to "Go Review Night", 14012 to "Go Study Group"), seriesTitles())
    }
}
