/*
 * Tests the backend's membership and rank rules directly through RaftrApiService, without any
 * screen, and switches the acting user with storeSession before each group of calls. refused turns
 * each call into null on success, or into the ErrorReason that NetworkUtils derives from the
 * error, so each rule reads as one assertEquals or assertNull. Afterwards, rank reads raft 12001's
 * members map to check what actually changed.
 */
package com.dorralia.raftr.rafts

import com.dorralia.raftr.TestBackend
import com.dorralia.raftr.api.RaftrApiService
import com.dorralia.raftr.api.entities.body.HandleMemberBody
import com.dorralia.raftr.utils.NetworkUtils
import com.dorralia.raftr.utils.NetworkUtils.ErrorReason
import io.reactivex.Observable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The membership and rank rules the raft screens rest on, through the app's own API service:
 * who may join, ask, leave, see and change whom. Photo Walks (12001): Ada leads, Ben co-leads,
 * Jae curates, Hana and Ivo (restricted) are members, Kim is banned.
 */
@RunWith(RobolectricTestRunner::class)
class RaftRulesTest {

    @get:Rule
    val server = TestBackend()

    /**
     * A getter, so each use calls getInstance again rather than holding on to one instance.
     */
    private val api get() = RaftrApiService.getInstance()

    /**
     * blockingFirst rethrows the Observable's error as a RuntimeException; getErrorType maps it to
     * a pair, and the reason is its first part.
     */
    private fun <T : Any> Observable<T>.refused(): ErrorReason? =
        try {
            blockingFirst(); null
        } catch (e: RuntimeException) {
            NetworkUtils.getErrorType(e).first
        }

    private fun rank(userPk: Int) = server.raft(12001)["members"].asJsonObject[userPk.toString()]?.asString

    @Test
    fun joiningFollowsTheMembershipAndBans() {
        server.storeSession("cleo@northfield.example", "cleo-pass-3")
        // For this user, joining 12003 or 12001 directly is Forbidden, while asking to join 12001
        // succeeds.
        assertEquals(ErrorReason.Forbidden, api.joinRaft("12003").refused())
        assertEquals(ErrorReason.Forbidden, api.joinRaft("12001").refused())
        assertNull(api.requestJoinRaft("12001", "again").refused())
        server.storeSession("ben@northfield.example", "ben-pass-2")
        // Asking to join 12002 is Forbidden, while MembershipTest joins 12002 directly.
        assertEquals(ErrorReason.Forbidden, api.requestJoinRaft("12002", "open anyway").refused())
        server.storeSession("kim@northfield.example", "kim-pass")
        // A banned user gets Banned rather than Forbidden for both joining and asking, and
        // rank(12004) stays null.
        assertEquals(ErrorReason.Banned, api.joinRaft("12001").refused())
        assertEquals(ErrorReason.Banned, api.requestJoinRaft("12001", "please").refused())
        assertNull(rank(12004))
    }

    @Test
    fun leadersLeaveOnlyAfterHandingOver() {
        server.storeSession("ada@northfield.example", "ada-pass-1")
        // The leader's leave is refused as Forbidden, while the restricted member's leave succeeds
        // and also clears the member's pk from restricted_users.
        assertEquals(ErrorReason.Forbidden, api.leaveRaft("12001").refused())
        server.storeSession("ivo.student@northfield.example", "ivo-pass")
        assertNull(api.leaveRaft("12001").refused())
        assertNull(rank(12002))
        assertEquals(false, server.raft(12001)["restricted_users"].asJsonArray.any { it.asInt == 12002 })
    }

    @Test
    fun ranksActOnlyOnThoseBelow() {
        server.storeSession("jae@northfield.example", "jae-pass")
        // This session may not ban or promote member 12001 but may restrict it.
        assertEquals(ErrorReason.Forbidden, api.banFromRaft("12001", 12001).refused())
        assertEquals(ErrorReason.Forbidden, api.promoteRaftUser("12001", HandleMemberBody("12001"), 2).refused())
        assertNull(api.restrictFromRaft("12001", 12001).refused())
        server.storeSession("ben@northfield.example", "ben-pass-2")
        assertEquals(ErrorReason.Forbidden, api.promoteRaftUser("12001", HandleMemberBody("12001"), 3).refused())
        assertEquals(ErrorReason.Forbidden, api.demoteRaftUser("12001", HandleMemberBody("1"), 1).refused())
        // This demotion is refused with Other rather than Forbidden, while removing 12003
        // succeeds.
        assertEquals(ErrorReason.Other, api.demoteRaftUser("12001", HandleMemberBody("12001"), 2).refused())
        assertNull(api.removeRaftUser("12001", HandleMemberBody("12003")).refused())
        // The refused calls changed no rank: 1 is still LEADER, 12001 is still MEMBER, and only
        // 12003 is gone.
        assertEquals("LEADER", rank(1))
        assertEquals("MEMBER", rank(12001))
        assertNull(rank(12003))
    }

    @Test
    fun memberListsFilterPageAndStayWithAdmins() {
        server.storeSession("ada@northfield.example", "ada-pass-1")
        // Reduces a page to its display names in page order, so each list is compared by names.
        fun names(result: com.dorralia.raftr.api.PagedResult<com.dorralia.raftr.api.entities.Profile>) = result.result.map { it.name }
        assertEquals(listOf("Ada Sample", "Ben Example", "Jae Curator"), names(api.getRaftAdmins(12001).blockingFirst()))
        assertEquals(listOf("Ada Sample", "Hana Mentor", "Jae Curator"), names(api.getRaftOnlineMembers(12001, 1, 20, "ALPHABETICAL", null).blockingFirst()))
        assertEquals(listOf("Ivo Student"), names(api.getRestrictedRaftMembers(12001, "ALPHABETICAL", 1, 20).blockingFirst()))
        assertEquals(listOf("Kim Banned"), names(api.getBannedRaftMembers(12001, 1, 20).blockingFirst()))
        assertEquals(listOf("Jae Curator"), names(api.getRaftMembersSorted(12001, 1, 20, "ALPHABETICAL", "jae").blockingFirst()))
        // With a page size of 2, five members fill pages 1 to 3; page 3 holds only the fifth name
        // and has no next link.
        val first = api.getRaftMembersSorted(12001, 1, 2, "ALPHABETICAL", null).blockingFirst()
        val last = api.getRaftMembersSorted(12001, 3, 2, "ALPHABETICAL", null).blockingFirst()
        assertEquals(5, first.count)
        assertNotNull(first.links.next)
        assertEquals(listOf("Jae Curator") to null, names(last) to last.links.next)
        // A plain member is refused all three admin lists: banned members, join requests and
        // pending invites.
        server.storeSession("hana.mentor@northfield.example", "hana-pass")
        assertEquals(ErrorReason.Forbidden, api.getBannedRaftMembers(12001, 1, 20).refused())
        assertEquals(ErrorReason.Forbidden, api.getRaftJoinRequests("12001", 1, 20).refused())
        assertEquals(ErrorReason.Forbidden, api.getRaftPendingInvites(12001, 1, 20).refused())
    }
}
