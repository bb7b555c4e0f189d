/*
 * Drives the app under Robolectric against a TestBackend rule to check the guide reached from a
 * card in the Posts tab. It covers the guide's header and tasks, its Items tab, ticking a task, a
 * list item's place sheet and map, and who completed a task. Each test starts from openHandbook,
 * which waits for the card, taps View guide and waits for the first task, so every later step
 * begins on the guide screen. Backend state is read straight from the server's store through item
 * and completedBy, and closeMain shuts the opened activity after each test.
 */
package com.dorralia.raftr.lists

import android.view.View
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.R
import com.dorralia.raftr.TestBackend
import com.dorralia.raftr.feeds.allTexts
import com.dorralia.raftr.feeds.assertShown
import com.dorralia.raftr.feeds.closeMain
import com.dorralia.raftr.feeds.listTexts
import com.dorralia.raftr.feeds.tap
import com.dorralia.raftr.feeds.waitUntil
import com.dorralia.raftr.main.ui.MainActivity
import com.dorralia.raftr.polls.currentDestination
import com.dorralia.raftr.polls.listRow
import com.dorralia.raftr.polls.postsTab
import com.dorralia.raftr.polls.row
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ListsTest {

    @get:Rule
    val server = TestBackend()

    @After
    fun close() = closeMain()

    /** Ada opens her "Club handbook" guide from its card in the Posts tab. */
    private fun openHandbook(): MainActivity = postsTab(server).also { main ->
        check(waitUntil { main.row("Club handbook") != null }) { allTexts(main) }
        tap(main, "View guide", main.row("Club handbook"))
        assertShown(main, "Pay the dues")
    }

    /**
     * Finds one list_items row by its pk; first throws NoSuchElementException when no row has that
     * pk.
     */
    private fun item(pk: Int) = server.backend.store().all("list_items").map { it.asJsonObject }.first { it["pk"].asInt == pk }

    /**
     * The completed_by pks in stored order; the completion test compares whole lists, so a new
     * completer is expected at the end.
     */
    private fun completedBy(pk: Int) = item(pk).getAsJsonArray("completed_by").map { it.asInt }

    // Job 134
    @Test
    fun viewAListWithItsTasksItemsAndPlaces() {
        val main = openHandbook()
        assertEquals(R.id.isolatedViewFragment, main.currentDestination())
        assertTrue(allTexts(main).containsAll(listOf("Club handbook", "2 tasks", "What every member should know.")))
        // The task texts are compared in order, so a change in task ordering fails here.
        assertEquals(listOf("Pay the dues", "Sign the roster"), listTexts(main.findViewById(R.id.task_items)))
        assertTrue("the places map", main.findViewById<View>(R.id.map_container).isShown)
        tap(main, "Items")
        assertEquals(
            listOf("Rules of the club", "Touch-move; the clock sits on the right.", "Hartley Library", "Cleo Demo", "Club treasurer"),
            listTexts(main.findViewById(R.id.list_items)),
        )
    }

    // Job 135
    @Test
    fun completeAndUncompleteATask() {
        val main = openHandbook()
        val tasks = main.findViewById<RecyclerView>(R.id.task_items)
        val box = { main.listRow("Sign the roster").findViewById<CheckBox>(R.id.checkbox) }
        // Each change reloads the tasks into a new list.
        fun tapBoxAndWaitForTheReload() = tasks.adapter.let { shown -> box().performClick(); check(waitUntil { tasks.adapter !== shown }) }
        tapBoxAndWaitForTheReload()
        // Ticking appends pk 1 after the existing 2; unticking below removes only that entry and
        // leaves 2.
        assertEquals(listOf(2, 1), completedBy(15005))
        assertTrue(box().isChecked)
        tapBoxAndWaitForTheReload()
        assertEquals(listOf(2), completedBy(15005))
        assertFalse(box().isChecked)
    }

    // Job 136; job 151: the address's sheet copies the address and opens the map
    @Test
    fun openAListItemAndItsPlaceOnTheMap() {
        val main = openHandbook()
        tap(main, "Items")
        tap(main, "Hartley Library")
        // The place row joins the room and the address with a newline, and the same two-line text
        // is what gets tapped to open its sheet.
        assertShown(main, "Room 3, ground floor\n1 College Green, Northfield")
        assertEquals(R.id.listItemFragment, main.currentDestination())
        assertTrue(allTexts(main).containsAll(listOf("Hartley Library", "Chess Club")))
        tap(main, "Room 3, ground floor\n1 College Green, Northfield")
        tap(main, main.getString(R.string.copy_address))
        val clipboard = main.getSystemService(android.content.ClipboardManager::class.java)
        // Only the address line reaches the clipboard, not the room line, and copying leaves the
        // screen on listItemFragment.
        assertEquals("1 College Green, Northfield", clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals(R.id.listItemFragment, main.currentDestination())
        tap(main, "Room 3, ground floor\n1 College Green, Northfield")
        tap(main, main.getString(R.string.open_map))
        // The map shows the place name and its address joined by a middle dot.
        assertShown(main, "Hartley Library · 1 College Green, Northfield")
        assertEquals(R.id.listLocationsMapFragment, main.currentDestination())
    }

    // Job 137
    @Test
    fun seeWhoCompletedATask() {
        val main = openHandbook()
        tap(main, "Pay the dues")
        assertShown(main, "See who completed it")
        tap(main, "See who completed it")
        assertShown(main, "Ada Sample")
        assertEquals(R.id.taskMembersFragment, main.currentDestination())
        tap(main, "Done")
        // After Done the screen lists further names with a count of 2 members.
        assertShown(main, "Cleo Demo")
        assertTrue(allTexts(main).containsAll(listOf("Ben Example", "2 members")))
    }
}
