/*
 * Robolectric tests of the list composer for checklists, guides, directories and virtual tours,
 * checked against the rows the backend stores. newList starts from the global create screen and
 * waits until the composer holds its content list. addEntry follows the composer into one item
 * composer, lets the test fill it, waits until it finishes and hands its result back, since
 * Robolectric does not deliver activity results by itself. newEntries then reads the stored items
 * of the newest list. Each test keeps to this order: create the list, add or reopen entries, then
 * check the rows.
 */
package com.dorralia.raftr.lists

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.appcompat.widget.SwitchCompat
import com.dorralia.raftr.R
import com.dorralia.raftr.TestBackend
import com.dorralia.raftr.rotateClosesTheSheet
import com.dorralia.raftr.composer.AddItemComposerActivity
import com.dorralia.raftr.composer.AddPersonComposerActivity
import com.dorralia.raftr.composer.AddPlaceComposerActivity
import com.dorralia.raftr.composer.AddTaskComposerActivity
import com.dorralia.raftr.composer.ListComposerActivity
import com.dorralia.raftr.events.closeAll
import com.dorralia.raftr.feeds.assertShown
import com.dorralia.raftr.feeds.closeMain
import com.dorralia.raftr.feeds.openMain
import com.dorralia.raftr.feeds.tap
import com.dorralia.raftr.follow
import com.dorralia.raftr.getStarted.returnResult
import com.dorralia.raftr.polls.pickRaft
import com.dorralia.raftr.rafts.shownDialog
import com.dorralia.raftr.rafts.shows
import com.dorralia.raftr.rafts.tap
import com.dorralia.raftr.waitFor
import com.google.gson.JsonObject
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.Duration
import java.time.Instant
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class ListComposerTest {

    /**
     * JUnit builds a new test instance for each test, so each test gets its own backend and seeded
     * rows.
     */
    @get:Rule
    val server = TestBackend()

    @After
    fun close() {
        // Closes every screen the helpers opened, then the main screen.
        closeAll()
        closeMain()
    }

    /** Ada's global create opens the composer of a new list of [kind], which starts an empty list. */
    private fun newList(kind: Int): ListComposerActivity {
        // This extra makes the app open on the create screen, whose header is checked next.
        val main = openMain(server, Intent().putExtra("home_navigation", 2))
        assertShown(main, "Create in Northfield College")
        // A dialog showing "alert message" may appear over the create screen; cancel removes it
        // when present, and ?. skips the call when it is absent.
        shownDialog("alert message")?.cancel()
        // kind is a string resource id such as R.string.checklist, resolved to the label that is
        // tapped.
        tap(main, main.getString(kind))
        val composer = follow(main, ListComposerActivity::class.java)
        // The composer is returned only once its view model holds a content list, which the tests
        // later expect to find as the newest stored list.
        waitFor { composer.viewModel.contentList != null }
        return composer
    }

    /** The item composer [composer] opened; once [fill] saved the entry, its result goes back to the list composer. */
    private fun <T : Activity> addEntry(composer: ListComposerActivity, type: Class<T>, fill: T.() -> Unit) {
        val entry = follow(composer, type)
        entry.fill()
        // Finishing is the sign that the entry was saved; returnResult then passes the item
        // composer's result to the list composer, and without it the composer would not show the
        // entry.
        waitFor { entry.isFinishing }
        returnResult(composer, entry)
    }

    /**
     * Reads the store afresh on every call, so the rows reflect the latest writes.
     */
    private fun rows(table: String): List<JsonObject> = server.backend.store().all(table).map { it.asJsonObject }

    /**
     * Keeps the items whose contentlist_id matches the pk of the last stored content list; for
     * example, pk 7 keeps only items with contentlist_id 7. This relies on the newest list being
     * stored last, and the lambda re-reads content_lists for each item.
     */
    private fun newEntries() = rows("list_items").filter { it["contentlist_id"].asInt == rows("content_lists").last()["pk"].asInt }

    private fun Activity.field(id: Int) = findViewById<EditText>(id)

    // Job 129
    @Test
    fun createAChecklistPost() {
        val composer = newList(R.string.checklist)
        // Picks the raft the post will go to; the stored post below must carry raft_id 1.
        pickRaft(composer, "Chess Club")
        composer.field(R.id.post_title).setText("Tournament prep")
        composer.tap("Add a task")
        addEntry(composer, AddTaskComposerActivity::class.java) {
            field(R.id.item_name).setText("Print the pairings")
            tap("Add")
        }
        composer.shows("Print the pairings")
        composer.tap("Post")
        // Posting finishes in the background, so the test waits with a budget of 20 for the post
        // row; single then fails if there is no such row or a duplicate.
        waitFor(20) { rows("posts").any { it["title"]?.asString == "Tournament prep" } }
        val post = rows("posts").single { it["title"]?.asString == "Tournament prep" }
        val list = rows("content_lists").last()
        // Type, raft and linked list are compared in one list, so a failure shows all three at
        // once.
        assertEquals(listOf("list", 1, list["pk"].asInt), listOf(post["post_type"].asString, post["raft_id"].asInt, post["contentlist_id"].asInt))
        assertEquals("Tournament prep", list["title"].asString)
        // Only the one task added before posting is stored under the new list.
        assertEquals(listOf("Print the pairings"), newEntries().map { it["title"].asString })
    }

    // Job 130
    @Test
    fun addAndEditAnItemOfAGuide() {
        val composer = newList(R.string.guide)
        composer.tap("Add item")
        composer.tap("Add item")
        addEntry(composer, AddItemComposerActivity::class.java) {
            field(R.id.item_name).setText("Bring a clock")
            field(R.id.item_notes).setText("Any digital clock will do.")
            // The social fields appear only after the extra fields and the social profiles section
            // are expanded.
            tap("Add more fields")
            tap("Add social profiles")
            field(R.id.tiktok).setText("northfieldchess")
            field(R.id.discord).setText("chessclub")
            tap("Add")
        }
        composer.shows("Bring a clock")
        // Tapping an existing row reopens the same composer for editing, prefilled with its notes,
        // and the edit is saved with Done instead of Add.
        composer.tap("Bring a clock")
        addEntry(composer, AddItemComposerActivity::class.java) {
            shows("Any digital clock will do.")
            field(R.id.item_name).setText("Bring two clocks")
            tap("Done")
        }
        composer.shows("Bring two clocks")
        // single shows that the edit replaced the row instead of adding a second one, and the
        // notes from the first save stay.
        val item = newEntries().single()
        assertEquals("Bring two clocks", item["title"].asString)
        assertEquals("Any digital clock will do.", item["description"].asString)
        val social = item["social_media"].asJsonObject
        assertEquals(listOf("northfieldchess", "chessclub"), listOf(social["tiktok"].asString, social["discord"].asString))
    }

    // Job 131
    @Test
    fun addAPersonToADirectory() {
        val composer = newList(R.string.directory)
        composer.tap("Add a person")
        addEntry(composer, AddPersonComposerActivity::class.java) {
            // Picking a user by name fills in the person; the stored item must be a USER entry
            // pointing at object_pk 3, with the typed notes as its description.
            tap("Cleo Demo")
            shows("Cleo Demo")
            field(R.id.item_notes).setText("Club treasurer")
            tap("Add")
        }
        composer.shows("Cleo Demo")
        val person = newEntries().single()
        assertEquals(listOf("USER", 3, "Club treasurer"), listOf(person["item_type"].asString, person["object_pk"].asInt, person["description"].asString))
        composer.tap("Add more people")
        // Add more people opens a fresh person composer, whose prefix sheet must close on
        // rotation.
        val next = follow(composer, AddPersonComposerActivity::class.java)
        next.findViewById<View>(R.id.prefix_container).performClick()
        next.shows("Dean")
        assertTrue(rotateClosesTheSheet(next, "Dean"))
    }

    // Job 132
    @Test
    fun addAPlaceWithItsLocation() {
        val composer = newList(R.string.virtual_tour)
        composer.tap("Add a place")
        addEntry(composer, AddPlaceComposerActivity::class.java) {
            // The location picker's Done button confirms the place, and the test waits until the
            // address field is filled before adding.
            findViewById<View>(R.id.item_location_container).performClick()
            tap("Student Center")
            shownDialog("Student Center")!!.findViewById<View>(R.id.done_button).performClick()
            waitFor { field(R.id.location).text.toString() == "1 College Way" }
            tap("Add")
        }
        composer.shows("Student Center")
        val place = newEntries().single()
        assertEquals(listOf("LOCATION", "Student Center"), listOf(place["item_type"].asString, place["address_title"].asString))
        // The stored latitude is compared with a tolerance of 1e-6.
        assertEquals(41.7612, place["address"].asJsonObject["latitude"].asDouble, 1e-6)
    }

    // Job 133
    @Test
    fun addATaskWithADeadlineAndAReminder() {
        val composer = newList(R.string.checklist)
        composer.tap("Add a task")
        addEntry(composer, AddTaskComposerActivity::class.java) {
            // The Add button starts disabled while the name is empty.
            assertFalse(findViewById<View>(R.id.post_button).isEnabled)
            field(R.id.item_name).setText("Book the hall")
            // Turning the deadline on shows the reminder chooser, which starts at No reminder.
            findViewById<SwitchCompat>(R.id.deadline_switch).performClick()
            tap("No reminder")
            tap("1 day before")
            shows("1 day before")
            tap("Add")
        }
        composer.shows("Book the hall")
        val task = newEntries().single()
        assertTrue(task["is_task"].asBoolean)
        // Re-reads the single stored task and returns the whole hours from reminder to deadline;
        // for example, 1 day before gives 24. It fails unless exactly one entry exists, so each
        // call also shows that edits replace the row.
        fun reminderHours() = newEntries().single().let { Duration.between(Instant.parse(it["task_reminder_date"].asString), Instant.parse(it["task_deadline"].asString)).toHours() }
        assertEquals(24, reminderHours())
        // Moves the deadline four days out, so "2 days before" can be picked, then opens the task again.
        composer.tap("Book the hall")
        addEntry(composer, AddTaskComposerActivity::class.java) {
            shows("1 day before")
            findViewById<View>(R.id.deadline_date_clickable).performClick()
            // The date picker is a fragment, so the test waits for it and drives it directly.
            waitFor { supportFragmentManager.fragments.any { it is DatePickerDialog } }
            val day = LocalDate.now().plusDays(4)
            supportFragmentManager.fragments.filterIsInstance<DatePickerDialog>().single().apply {
                // The picker counts months from zero, so May (monthValue 5) is passed as 4;
                // notifyOnDateListener then hands the date to the app as a real pick would.
                onDayOfMonthSelected(day.year, day.monthValue - 1, day.dayOfMonth)
                notifyOnDateListener()
                dismiss()
            }
            tap("1 day before")
            tap("2 days before")
            shows("2 days before")
            tap("Done")
        }
        // After the edit, the reminder sits 48 hours before the new deadline.
        assertEquals(48, reminderHours())
        composer.tap("Book the hall")
        // Reopening the task and saving it unchanged must still show 2 days before and keep the
        // 48-hour gap.
        addEntry(composer, AddTaskComposerActivity::class.java) {
            shows("2 days before")
            tap("Done")
        }
        assertEquals(48, reminderHours())
    }
}
