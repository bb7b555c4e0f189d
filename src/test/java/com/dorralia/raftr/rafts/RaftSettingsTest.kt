/*
 * Drives the raft composer and raft settings screens under Robolectric against the in-process
 * TestBackend, tapping and typing as a user would. After each step it reads the backend's stored
 * "rafts", "raft_invites" and "posts" records to check what was saved. Most tests open raft 12001
 * directly, while createRaft starts the app and enters the composer through Raft. The taps follow
 * a fixed order because each one needs the screen or dialog the previous tap opened. Saves
 * complete asynchronously, so waitFor polls the store until a field changes, and only then do the
 * assertions read it.
 */
package com.dorralia.raftr.rafts

import android.widget.EditText
import com.dorralia.raftr.R
import com.dorralia.raftr.TestBackend
import com.dorralia.raftr.rotateClosesTheSheet
import com.dorralia.raftr.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Creating a raft and what its leaders set on it. */
@RunWith(RobolectricTestRunner::class)
class RaftSettingsTest {

    /**
     * JUnit makes a new instance of this class for each test method, so each test gets its own
     * backend and its own store.
     */
    @get:Rule
    val server = TestBackend()

    /**
     * Reads every stored raft again on each call, so checks made later in a test see records saved
     * after earlier steps.
     */
    private fun rafts() = server.backend.store().all("rafts").map { it.asJsonObject }

    // Job 56
    @Test
    fun createRaft() {
        val main = server.startApp("ada@northfield.example", "ada-pass-1") { putExtra("home_navigation", 2) }
        main.tap("Raft")
        // A name made only of spaces is not empty but is blank, and that is the case the refusal
        // below is about.
        main.findViewById<EditText>(R.id.raft_name).setText("   ")
        main.findViewById<EditText>(R.id.tagline_name).setText("A puzzle a day.")
        main.findViewById<android.view.View>(R.id.topic_container).performClick()
        main.tap("♟️ Games")
        main.tap("Done")
        // The topic dialog must be gone before Add icon is tapped, or the tap would land on it.
        // waitFor polls until no dialog shows "Engineering".
        waitFor { shownDialog("Engineering") == null }
        main.tap("Add icon")
        takePhoto(main)
        // A name of blanks is refused, and the app tells why.
        main.tap("Next")
        // These are the same Next, Next and OK taps as the valid run further down, so the refusal
        // comes at the point where a raft would otherwise be created.
        main.tap("Next")
        main.tap("OK")
        main.shows("A raft needs a name.")
        main.tap("OK")
        // This checks the store and not just the screen: no saved raft has a blank name.
        assertTrue(rafts().none { it["name"].asString.isBlank() })
        // Back on the composer (which shows no icon again), she names it.
        main.onBackPressedDispatcher.onBackPressed()
        // Lets the back navigation finish before the composer's field is looked up again.
        settle()
        main.findViewById<EditText>(R.id.raft_name).setText("Chess Problems")
        main.tap("Add icon")
        takePhoto(main)
        main.tap("Next")
        // Picking this person is what creates the raft_invites record for user 12001 that is
        // checked below.
        main.tap("Hana Mentor")
        main.tap("Next")
        main.tap("OK")
        // Only one member is counted, because the chosen person is invited and not added.
        main.shows("1 member")
        val raft = rafts().first { it["name"].asString == "Chess Problems" }
        // The raft's creator is stored under member key "1" with the role LEADER.
        assertEquals("LEADER", raft["members"].asJsonObject["1"].asString)
        assertEquals("A puzzle a day.", raft["teaser"].asString)
        // The Games topic picked in the composer is stored as topic_id 1.
        assertEquals(1, raft["topic_id"].asInt)
        assertTrue(raft["image"].asJsonObject["url"].asString.endsWith(".jpg"))
        // The invite must point at the new raft's pk, not just exist somewhere in the store.
        assertTrue(server.backend.store().all("raft_invites").any {
            it.asJsonObject["raft_id"].asInt == raft["pk"].asInt && it.asJsonObject["user_id"].asInt == 12001
        })
        listOf("Chess Problems", "Settings", "Events", "Posts").forEach { main.shows(it) }
        // A second launch on the same session opens a fresh composer, so the privacy sheet is
        // checked on its own.
        val again = server.startApp("ada@northfield.example", "ada-pass-1") { putExtra("home_navigation", 2) }
        again.tap("Raft")
        again.findViewById<android.view.View>(R.id.privacy_container).performClick()
        again.shows(again.getString(R.string.raft_privacy_posts_visible))
        // The privacy sheet must close when the device rotates.
        assertTrue(rotateClosesTheSheet(again, again.getString(R.string.raft_privacy_posts_visible)))
    }

    // Job 58
    @Test
    fun editRaftSettings() {
        val main = server.openRaft("ada@northfield.example", "ada-pass-1", 12001)
        main.tap("Settings")
        // Tapping the current teaser text opens it for editing; the typed text replaces the old
        // one on Save.
        main.tap("Cameras out on Sundays.")
        main.type("Sunday photo walks.")
        main.tap("Save")
        main.shows("Sunday photo walks.")
        main.tap("Bring any camera.")
        main.type("Phones are cameras too.")
        main.tap("Save")
        main.shows("Phones are cameras too.")
        main.findViewById<android.view.View>(R.id.raft_icon).performClick()
        takePhoto(main, "Take photo or video")
        // Photo Walks has a video cover; a photo replaces it, and removing the cover leaves none.
        val covers = { listOf("cover", "video_cover").filter { server.raft(12001).has(it) } }
        main.findViewById<android.view.View>(R.id.raft_cover).performClick()
        takePhoto(main, "Take photo or video")
        waitFor { "cover" in covers() }
        // A photo cover both sets "cover" and drops "video_cover".
        assertEquals(listOf("cover"), covers())
        main.findViewById<android.view.View>(R.id.raft_cover).performClick()
        main.tap("Remove")
        main.tap("Remove")
        waitFor { covers().isEmpty() }
        assertEquals(listOf<String>(), covers())
        // Freezing is done last, so the teaser, welcome message and icon read below are also the
        // values the frozen raft keeps.
        main.tap("Freeze")
        waitFor { server.raft(12001)["frozen"].asBoolean }
        val raft = server.raft(12001)
        assertEquals("Sunday photo walks.", raft["teaser"].asString)
        assertEquals("Phones are cameras too.", raft["welcome_message"].asString)
        assertTrue(raft["image"].asJsonObject["url"].asString.endsWith(".jpg"))
    }

    // Job 57
    @Test
    fun transferRaftLeadership() {
        val main = server.openRaft("ada@northfield.example", "ada-pass-1", 12001)
        main.tap("Settings")
        main.tap("Transfer leadership role")
        main.tap("Yes transfer")
        main.tap("Ben Example")
        main.tap("Save")
        main.shows("Ben Example")
        // Member key "2" becomes LEADER, and the previous leader at key "1" stays on as CO_LEADER
        // instead of being removed.
        waitFor { server.raft(12001)["members"].asJsonObject["2"].asString == "LEADER" }
        assertEquals("CO_LEADER", server.raft(12001)["members"].asJsonObject["1"].asString)
    }

    // Job 59
    @Test
    fun raftTopic() {
        val main = server.openRaft("ada@northfield.example", "ada-pass-1", 12001)
        main.tap("Settings")
        // Tapping the current topic opens the topic picker.
        main.tap("Outdoors")
        main.tap("♟️ Games")
        main.tap("Done")
        // Games is stored as topic_id 1, as in createRaft.
        waitFor { server.raft(12001)["topic_id"].asInt == 1 }
        main.shows("Games")
    }

    // Job 60
    @Test
    fun raftLocation() {
        val main = server.openRaft("ada@northfield.example", "ada-pass-1", 12001)
        main.tap("Settings")
        main.tap("Add a location")
        main.findViewById<android.view.View>(R.id.location).performClick()
        main.tap("Student Center")
        // The done button belongs to the dialog showing the chosen place; the !! fails the test if
        // no such dialog is open.
        shownDialog("Student Center")!!.findViewById<android.view.View>(R.id.done_button).performClick()
        main.tap("Save")
        waitFor { server.raft(12001).has("location") }
        assertEquals("Student Center", server.raft(12001)["location"].asJsonObject["name"].asString)
        main.shows("Student Center")
    }

    // Job 61
    @Test
    fun raftPrivacy() {
        val main = server.openRaft("ada@northfield.example", "ada-pass-1", 12001)
        main.tap("Settings")
        // Tapping the current membership text opens the privacy choices. The first save sets both
        // public membership and posts visible to non-members.
        main.tap("Members must be approved.")
        main.tap(main.getString(R.string.privacy_public_description))
        main.tap(main.getString(R.string.raft_privacy_posts_visible))
        main.tap("Save")
        // Public membership is stored as "OPEN".
        waitFor { server.raft(12001)["membership"].asString == "OPEN" }
        main.shows(main.getString(R.string.public_raft_description))
        // Changing only the membership keeps what non-members may see.
        main.tap(main.getString(R.string.public_raft_description))
        main.tap(main.getString(R.string.privacy_private_description))
        main.tap("Save")
        // Private membership is stored as "BY_REQUEST", and the visibility flag from the first
        // save is still true.
        waitFor { server.raft(12001)["membership"].asString == "BY_REQUEST" }
        assertTrue(server.raft(12001)["posts_visible_non_members"].asBoolean)
    }

    // Job 62
    @Test
    fun raftContentSettings() {
        val main = server.openRaft("ada@northfield.example", "ada-pass-1", 12001)
        main.tap("Settings")
        main.tap("Posts allowed")
        main.tap("Only admins")
        // Only admins is stored as posts_allowed_status 2, and the settings screen keeps the
        // matching radio button checked.
        waitFor { server.raft(12001)["posts_allowed_status"].asInt == 2 }
        assertEquals(2, server.raft(12001)["posts_allowed_status"].asInt)
        assertTrue(main.findViewById<android.widget.RadioButton>(R.id.only_by_admin_radio).isChecked)
        main.tap(main.getString(R.string.delete_all_posts))
        main.tap("Delete")
        // Posts with no raft_id give null here, which does not equal 12001, so the wait ends once
        // no post carries this raft's id.
        waitFor { server.backend.store().all("posts").none { it.asJsonObject["raft_id"]?.asInt == 12001 } }
        // Post 12002 is still stored, so the deletion stopped at this raft's posts.
        assertTrue(server.backend.store().all("posts").any { it.asJsonObject["pk"].asInt == 12002 })
        main.tap("OK")
        main.onBackPressedDispatcher.onBackPressed()
        main.tap("More settings")
        main.tap("Members can leave this raft")
        // Tapping the option turns users_can_leave off in the store.
        waitFor { !server.raft(12001)["users_can_leave"].asBoolean }
    }
}
