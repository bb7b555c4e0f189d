/*
 * Drives a raft's member screens as its leader and checks each action against the backend's stored
 * raft row. Every test opens raft 12001 with a fresh session through openRaft and taps through the
 * UI by visible text. Taps only start requests that finish later, so each test polls the backend
 * store with waitFor until the write lands. rank reads a user's role straight from the raft's
 * members map, so the checks test what the backend holds, not what the screen shows.
 */
package com.dorralia.raftr.rafts

import com.dorralia.raftr.R
import com.dorralia.raftr.TestBackend
import com.dorralia.raftr.rotateClosesTheSheet
import com.dorralia.raftr.visibleTexts
import com.dorralia.raftr.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A raft's members and their management by its admins. */
@RunWith(RobolectricTestRunner::class)
class MembersTest {

    /**
     * JUnit builds a new test instance for each test, so each test gets its own backend through
     * this rule.
     */
    @get:Rule
    val server = TestBackend()

    // Job 63
    @Test
    fun raftMembersList() {
        val main = server.openRaft("ada@northfield.example", "ada-pass-1", 12001)
        main.tap("Members")
        main.shows("Admins")
        // texts is a lambda so that each call reads the screen again; a stored list would go stale
        // as the member list reloads.
        val texts = { visibleTexts(main) }
        waitFor { "Ivo Student" in texts() }
        assertTrue(texts().toString(), texts().indexOf("Hana Mentor") < texts().indexOf("Ivo Student"))
        main.tap("Sort by")
        main.tap("Recent")
        // The range 0 until Hana's index excludes -1, so the wait can't pass while Ivo is missing
        // mid-reload, and it is empty if Hana is missing.
        waitFor { texts().indexOf("Ivo Student") in 0 until texts().indexOf("Hana Mentor") }
        assertTrue(texts().toString(), texts().indexOf("Ivo Student") < texts().indexOf("Hana Mentor"))
        // type fills the first shown text field, here the member search; Ivo dropping out of the
        // list shows the filter has applied.
        main.type("Hana")
        waitFor { "Ivo Student" !in texts() }
        assertTrue(texts().toString(), "Hana Mentor" in texts() && "Ivo Student" !in texts())
    }

    /**
     * Returns the role string stored under the user's pk in raft 12001's members map, or null when
     * the pk has no key, as after a ban or removal.
     */
    private fun rank(userPk: Int) = server.raft(12001)["members"].asJsonObject[userPk.toString()]?.asString

    // Job 64
    @Test
    fun manageMembers() {
        val main = server.openRaft("ada@northfield.example", "ada-pass-1", 12001)
        main.tap("Settings")
        main.tap("See all")
        main.tapInRow("Hana Mentor", R.id.options)
        main.tap("Promote to curator")
        main.tap("Promote")
        // Each action takes two taps, the option in the row's sheet and then its confirming
        // button, and the wait covers the request that the second tap starts.
        waitFor { rank(12001) == "CURATOR" }
        main.tapInRow("Jae Curator", R.id.options)
        main.tap("Demote to member")
        main.tap("Demote")
        waitFor { rank(12003) == "MEMBER" }
        main.tapInRow("Ivo Student", R.id.options)
        main.tap("Lift the restriction")
        main.tap("Lift the restriction")
        // The wait expects the whole restricted list to be empty once this one restriction is
        // lifted.
        waitFor { server.raft(12001)["restricted_users"].asJsonArray.isEmpty }
        main.tapInRow("Ivo Student", R.id.options)
        main.tap("Ban")
        main.tap("Ban without a message")
        // A ban drops the pk from members and adds it to banned_users; the asserts after it check
        // that the earlier promotion and demotion were left as they were.
        waitFor { rank(12002) == null }
        assertTrue(server.raft(12001)["banned_users"].asJsonArray.any { it.asInt == 12002 })
        assertEquals("CURATOR", rank(12001))
        assertEquals("MEMBER", rank(12003))
        main.tapInRow("Jae Curator", R.id.options)
        main.tap("Remove")
        main.tap("Remove")
        waitFor { rank(12003) == null }
        assertEquals(null, rank(12003))
        main.tapInRow("Hana Mentor", R.id.options)
        assertTrue(rotateClosesTheSheet(main, "Remove"))
    }

    // Job 65
    @Test
    fun bannedAndRestrictedLists() {
        val main = server.openRaft("ada@northfield.example", "ada-pass-1", 12001)
        main.tap("Settings")
        main.tap("Banned members")
        main.tap("Kim Banned")
        main.tap("Yes")
        waitFor { server.raft(12001)["banned_users"].asJsonArray.isEmpty }
        main.shows(main.getString(R.string.no_banned_members))
        main.onBackPressedDispatcher.onBackPressed()
        main.tap("Restricted members")
        main.tap("Ivo Student")
        main.tap("Yes")
        waitFor { server.raft(12001)["restricted_users"].asJsonArray.isEmpty }
        main.shows(main.getString(R.string.no_restricted_members))
    }

    // Job 66
    @Test
    fun joinRequestsAndPendingInvitations() {
        // Reads the raft's join requests afresh on every call, so the wait below sees the store
        // change.
        val requests = { server.backend.store().all("raft_requests").map { it.asJsonObject }.filter { it["raft_id"].asInt == 12001 } }
        val main = server.openRaft("ada@northfield.example", "ada-pass-1", 12001)
        main.tap("Settings")
        main.tap("Join requests")
        main.shows("I shoot on film.")
        // action_button accepts the request, and pk 3 must then be a MEMBER; secondary_button
        // declines, which leaves no requests and does not add pk 6.
        main.tapInRow("Cleo Demo", R.id.action_button)
        waitFor { rank(3) == "MEMBER" }
        main.tapInRow("Gus Guest", R.id.secondary_button)
        waitFor { requests().isEmpty() }
        assertEquals(null, rank(6))
        main.onBackPressedDispatcher.onBackPressed()
        main.tap("Pending invites")
        main.shows("Fay Leaving")
        main.tap("Remind all")
        // Every pending invite of the raft must carry a reminders field, so the wait uses all
        // rather than any.
        waitFor { server.backend.store().all("raft_invites").map { it.asJsonObject }.filter { it["raft_id"].asInt == 12001 }.all { it.has("reminders") } }
        main.shows(main.getString(R.string.reminder_sent_spaced))
    }
}
