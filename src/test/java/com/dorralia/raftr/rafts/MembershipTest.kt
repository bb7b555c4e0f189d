/*
 * Covers how a user gets into a raft or community through the app: joining open rafts, asking to
 * join private ones, accepting invites and shared links, claiming unclaimed rafts, and switching
 * communities. Each test starts the app with a stored session through startApp or openRaft and
 * acts through the screens. It then reads the backend store's rows (rafts, raft_requests,
 * raft_invites, outbox, users) to check the effect. Where the app launches another activity for a
 * result, the test takes the started intent from shadowOf and delivers the result itself with
 * receiveResult.
 */
package com.dorralia.raftr.rafts

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.EditText
import com.dorralia.raftr.R
import com.dorralia.raftr.TestBackend
import com.dorralia.raftr.rotateClosesTheSheet
import com.dorralia.raftr.activities.ContactUsActivity
import com.dorralia.raftr.api.RaftrApiService
import com.dorralia.raftr.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Joining rafts by their membership: open, by request, by invitation. */
@RunWith(RobolectricTestRunner::class)
class MembershipTest {

    @get:Rule
    val server = TestBackend()

    /**
     * Reads the store again on each call and keeps only the rows for raftPk, so waits see fresh
     * data.
     */
    private fun requests(raftPk: Int) =
        server.backend.store().all("raft_requests").map { it.asJsonObject }.filter { it["raft_id"].asInt == raftPk }

    // Job 51
    @Test
    fun joinPublicRaft() {
        val main = server.openRaft("ada@northfield.example", "ada-pass-1", 12002)
        main.tap("Join raft")
        // Members are keyed by the user's pk as a string, so joining as user 1 is checked with the
        // key "1".
        waitFor { server.raft(12002)["members"].asJsonObject.has("1") }
        assertEquals("MEMBER", server.raft(12002)["members"].asJsonObject["1"].asString)
        main.shows("Joined")
    }

    // Job 52
    @Test
    fun requestToJoinPrivateRaftAndCancel() {
        val main = server.openRaft("ada@northfield.example", "ada-pass-1", 2)
        main.tap("Ask to join Hiking Crew")
        // The request dialog is found by a text it shows, and its message field is filled
        // directly; the stored request must carry that exact message.
        shownDialog("Request")!!.findViewById<EditText>(R.id.request_input).setText("I hike every weekend.")
        main.tap("Request")
        waitFor { requests(2).any { it["user_id"].asInt == 1 } }
        assertEquals("I hike every weekend.", requests(2).first { it["user_id"].asInt == 1 }["message"].asString)
        main.tap("Cancel request")
        main.tap("Yes")
        // Cancelling must leave no request row for user 1, not just change its state.
        waitFor { requests(2).none { it["user_id"].asInt == 1 } }
        assertTrue(requests(2).none { it["user_id"].asInt == 1 })
        main.shows("Ask to join Hiking Crew")
    }

    // Job 53
    @Test
    fun acceptRaftInvite() {
        // The session is stored before the API call so that getRaft runs as this user.
        server.storeSession("ada@northfield.example", "ada-pass-1")
        // The fetched raft goes on the start intent together with the home_navigation and
        // user_name extras, and the app is expected to show it with a Join button.
        val invitedTo = RaftrApiService.getInstance().getRaft(12003).blockingFirst()
        val main = server.startApp("ada@northfield.example", "ada-pass-1") {
            putExtra("home_navigation", 11).putExtra("raft", invitedTo).putExtra("user_name", "Ben Example")
        }
        main.shows("Debate Team")
        main.tap("Join")
        waitFor { server.raft(12003)["members"].asJsonObject.has("1") }
        // Accepting consumes the invite, so no raft_invites row for raft 12003 may remain.
        assertTrue(server.backend.store().all("raft_invites").none { it.asJsonObject["raft_id"].asInt == 12003 })

        // Cleo opens the link Ben shared to a raft she is not in: the sheet names Ben, who shared it.
        val cleo = server.startApp("cleo@northfield.example", "cleo-pass-3") {
            // An ACTION_VIEW intent with this data stands for opening a shared link, and the
            // invited_by query parameter is the sharer's pk.
            setAction(Intent.ACTION_VIEW).setData(Uri.parse("https://northfield.example/raft/12001/?invited_by=2"))
        }
        cleo.shows("Ben Example")
        // The sheet must show the sharer and must not show the name of the user who opened the
        // link.
        assertTrue(dialogTexts().toString(), dialogTexts().none { "Cleo Demo" in it })
        assertTrue(rotateClosesTheSheet(cleo, "Ben Example"))
    }

    // Job 67
    @Test
    fun invitePeopleToRaft() {
        val main = server.openRaft("ada@northfield.example", "ada-pass-1", 12006)
        main.tap("Info")
        main.tap("Invite people")
        main.tap("Hana Mentor")
        main.tap("Invite")
        val invites = { server.backend.store().all("raft_invites").map { it.asJsonObject }.filter { it["raft_id"].asInt == 12006 } }
        waitFor { invites().isNotEmpty() }
        // Comparing the list of pairs checks that exactly one invite was made, with invitee pk
        // 12001 and inviter pk 1.
        assertEquals(listOf(12001 to 1), invites().map { it["user_id"].asInt to it["invited_by"].asInt })
    }

    // Job 68
    @Test
    fun claimUnclaimedRaft() {
        val main = server.openRaft("ada@northfield.example", "ada-pass-1", 12004)
        main.tap("Claim this raft")
        // Claiming launches an activity for a result, and the contact screen is built from that
        // same intent so it gets the same extras.
        val started = shadowOf(main).nextStartedActivityForResult
        val contactUs = Robolectric.buildActivity(ContactUsActivity::class.java, started.intent).setup().get()
        contactUs.type("I run the board games evenings.")
        contactUs.tap("Send")
        waitFor { contactUs.isFinishing }
        // The contact screen's result code is handed back to main, after which user 1 is expected
        // to become LEADER of the raft.
        shadowOf(main).receiveResult(started.intent, shadowOf(contactUs).resultCode, null)
        waitFor { server.raft(12004)["members"].asJsonObject.has("1") }
        assertEquals("LEADER", server.raft(12004)["members"].asJsonObject["1"].asString)
        // The claim goes to the outbox as a contact entry; first throws if there is none, which
        // fails the test.
        val claim = server.backend.store().all("outbox").map { it.asJsonObject }.first { it["kind"].asString == "contact" }
        assertEquals(12004, claim["raft_id"].asInt)
        assertTrue(claim["message"].asString.contains("I run the board games evenings."))
    }

    // Job 69
    @Test
    fun claimedRaftSendsProductLink() {
        val main = server.openRaft("ada@northfield.example", "ada-pass-1", 12004)
        main.tap("Claim this raft")
        val started = shadowOf(main).nextStartedActivityForResult
        // Here RESULT_OK is delivered without running the contact screen, and the app is expected
        // to mail the raft's product link to the signed-in user.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null)
        main.shows("Check your email")
        val mail = server.backend.store().all("outbox").map { it.asJsonObject }.first { it["kind"].asString == "product_link" }
        assertEquals("ada@northfield.example", mail["to"].asString)
        assertEquals("https://products.example/board-games-night", mail["link"].asString)
    }

    // Job 70
    @Test
    fun switchActiveCommunity() {
        val main = server.startApp("ada@northfield.example", "ada-pass-1")
        // Switching to the events tab puts the header's community image on screen to be clicked.
        main.binding.bottomNavigationView.selectedItemId = R.id.eventsFragment
        main.shows("Friday Blitz Night")
        main.findViewById<android.view.View>(R.id.header_community_image).performClick()
        main.tap("Lakeside Institute")
        // The switch is saved on the row of user 1, and the wait covers the request that the tap
        // starts.
        waitFor { server.backend.store().all("users").map { it.asJsonObject }.first { it["pk"].asInt == 1 }["active_community"].asInt == 2 }
        main.binding.bottomNavigationView.selectedItemId = R.id.exploreFragment
        main.shows("Lakeside")
    }

    // Job 71
    @Test
    fun joinPreAuthorizedCommunity() {
        // Reads user 1's row again on each call, so later checks see updates.
        val ada = { server.backend.store().all("users").map { it.asJsonObject }.first { it["pk"].asInt == 1 } }
        val main = server.startApp("ada@northfield.example", "ada-pass-1")
        main.binding.bottomNavigationView.selectedItemId = R.id.eventsFragment
        main.shows("Friday Blitz Night")
        main.findViewById<android.view.View>(R.id.header_community_image).performClick()
        main.tap("Northfield Alumni Network")
        waitFor { ada()["active_community"].asInt == 12001 }
        // Joining a pre-authorized community both adds it to communities and maps its key in
        // community_personas to 12001.
        assertTrue(ada()["communities"].asJsonArray.any { it.asInt == 12001 })
        assertEquals(12001, ada()["community_personas"].asJsonObject["12001"].asInt)
        // Job 70: and back to Northfield in the same session.
        main.findViewById<android.view.View>(R.id.header_community_image).performClick()
        main.tap("Northfield College")
        waitFor { ada()["active_community"].asInt == 1 }
        assertEquals(1, ada()["active_community"].asInt)
    }

    // Job 72
    @Test
    fun frozenRaftNotice() {
        val main = server.openRaft("ada@northfield.example", "ada-pass-1", 12005)
        main.tap("Join raft")
        main.shows("Quiet Study is frozen")
        main.shows(main.getString(R.string.raft_frozen_error_message))
        // A frozen raft refuses the join, so user 1 must still be missing from members after the
        // notice.
        assertTrue(!server.raft(12005)["members"].asJsonObject.has("1"))
    }

    /**
     * Hana's pk is 12001, as rank in MembersTest shows, so this checks she was not added to the
     * invitation-only raft 12003.
     */
    @Test
    fun invitationOnlyRaftTurnsAwayTheUninvited() {
        val main = server.openRaft("hana.mentor@northfield.example", "hana-pass", 12003)
        main.tap("Join raft")
        main.shows("This raft is by invitation only.")
        assertTrue(!server.raft(12003)["members"].asJsonObject.has("12001"))
    }
}
