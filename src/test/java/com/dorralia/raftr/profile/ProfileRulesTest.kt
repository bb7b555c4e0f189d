/*
 * Checks the rules the profile screens rest on by calling the app's API service and the
 * Koin-provided badges repository directly against the test backend, with no screens. storeSession
 * switches which user the calls act as, so each test stores a new session before acting as another
 * user, and the order of those switches matters. Observables are read with blockingFirst. status
 * turns a failure into its HTTP code, so forbidden and missing cases can be asserted as numbers.
 */
package com.dorralia.raftr.profile

import com.dorralia.raftr.TestBackend
import com.dorralia.raftr.api.RaftrApiService
import com.dorralia.raftr.api.entities.profile.Phone
import com.dorralia.raftr.badges.BadgesRepository
import io.reactivex.Observable
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException

/**
 * The rules the profile screens rest on, through the app's own API service and repositories:
 * followers lists, blocking, badges, phone numbers and the activity filter. Ada (1) is followed by
 * Ben, Dev, Mara (16001) and Teo (16002); Mara follows Ada and Ben.
 */
@RunWith(RobolectricTestRunner::class)
class ProfileRulesTest {

    @get:Rule
    val server = TestBackend()

    /**
     * A getter, so each use calls getInstance anew.
     */
    private val api get() = RaftrApiService.getInstance()

    /** The HTTP status the backend answers the call with. */
    private fun <T : Any> Observable<T>.status(): Int =
        try {
            // Success counts as 200 whatever the body. The HttpException may be thrown directly or
            // as the cause of a wrapping RuntimeException, and any other error gives -1.
            blockingFirst(); 200
        } catch (e: RuntimeException) {
            ((e as? HttpException) ?: (e.cause as? HttpException))?.code() ?: -1
        }

    private fun names(pk: Int, page: Int = 1, limit: Int = 20) =
        api.getFollowersAndFollowing(pk, page, limit).blockingFirst().let { result -> result.result.map { it.firstName } to result.links.next }

    @Test
    fun followersListsPageAndLeaveOutBlockedPeople() {
        server.storeSession("ada@northfield.example", "ada-pass-1")
        // With four followers, a limit of 3 gives three names plus a next link on page 1, and the
        // fourth name alone on page 2.
        assertEquals(listOf("Ben", "Dev", "Mara", "Teo"), names(1).first)
        val (first, next) = names(1, 1, 3)
        assertEquals(3, first.size)
        assertTrue(next != null)
        assertEquals(listOf("Teo"), names(1, 2, 3).first)
        // Once user 1 blocks 16002, that follower drops out of user 1's list.
        assertEquals(200, api.blockUser("16002").status())
        assertEquals(listOf("Ben", "Dev", "Mara"), names(1).first)
        assertEquals(listOf("Ada", "Ben"), names(16001).first)
    }

    @Test
    fun blockingHidesTheProfileAndEndsFollowing() {
        server.storeSession("mara@northfield.example", "mara-pass-1")
        // Blocking also ends the blocker's following of the blocked user, so profile 1 now reads
        // following false.
        assertEquals(200, api.blockUser("1").status())
        assertFalse(api.getProfile("1").blockingFirst().following)
        server.storeSession("ada@northfield.example", "ada-pass-1")
        // Seen from the blocked side, the blocker's profile answers 404 and following it answers
        // 403.
        assertEquals(404, api.getProfile("16001").status())
        assertEquals(403, api.followUser("16001").status())
        server.storeSession("mara@northfield.example", "mara-pass-1")
        // Back as the blocker, the profile shows isBlocked; after unblocking, the other side can
        // read the profile again.
        assertTrue(api.getProfile("1").blockingFirst().isBlocked)
        assertEquals(200, api.unblockUser("1").status())
        server.storeSession("ada@northfield.example", "ada-pass-1")
        assertEquals("Mara", api.getProfile("16001").blockingFirst().firstName)
    }

    @Test
    fun badgesHiddenLeaveOtherViewersAndOnlyEarnedOnesHide() = runBlocking {
        server.storeSession("ada@northfield.example", "ada-pass-1")
        val badges = GlobalContext.get().get<BadgesRepository>()
        // Only the first two names are checked, in order.
        assertEquals(listOf("Conversation Starter", "Raft Builder"), badges.getMyInProgressBadges().body()!!.result.take(2).map { it.name })
        // Hiding a badge the user has not earned answers 404, while hiding an earned one returns
        // it with hidden set.
        assertEquals(404, badges.setBadgeHidden("16002", true).code())
        assertTrue(badges.setBadgeHidden("16001", true).body()!!.hidden == true)
        // The hidden badge still counts for its owner, two in all, while another viewer sees only
        // the badge left shown.
        assertEquals(2, badges.getMyBadges(10).body()!!.count)
        server.storeSession("ben@northfield.example", "ben-pass-2")
        assertEquals(listOf("First Post"), badges.getUserBadges("1").body()!!.result.map { it.name })
    }

    @Test
    fun phonesShowToOthersOnlyWhenShownAndANewNumberIsUnverified() {
        server.storeSession("mara@northfield.example", "mara-pass-1")
        // A new number starts unverified and is still unverified after an edit.
        val added = api.createPhoneNumber(Phone(number = "+15550160002", type = "home")).blockingFirst()
        assertFalse(added.isVerified)
        val edited = api.editPhoneNumber(16001, Phone(pk = 16001, number = "+15550160009", type = "mobile", isShowOnProfile = true)).blockingFirst()
        assertFalse(edited.isVerified)
        server.storeSession("ada@northfield.example", "ada-pass-1")
        // Another viewer sees only the number marked isShowOnProfile, which is the edited one.
        assertEquals(listOf("+15550160009"), api.getProfile("16001").blockingFirst().phones.map { it.number })
        // This call yields a Response whose code is read directly; deleting another user's number
        // answers 404.
        assertEquals(404, api.deletePhoneNumber(16001).blockingFirst().code())
        // A two-digit number is rejected with 400.
        assertEquals(400, api.createPhoneNumber(Phone(number = "12")).status())
    }

    @Test
    fun activityFilterKeepsOnlyItsKind() {
        server.storeSession("ada@northfield.example", "ada-pass-1")
        // The activity endpoint takes a full URL, built here from the backend's base address.
        val url = server.backend.url() + "/api/user/1/activity/"
        val all = api.getSectionActivity(url, null, 1, 20).blockingFirst().result.map { it.text!! }
        assertTrue(all.toString(), all.any { "commented on" in it } && all.any { "posted" in it })
        // Filter 2 keeps only posted entries and filter 1 only commented ones, while null keeps
        // both kinds.
        val posts = api.getSectionActivity(url, 2, 1, 20).blockingFirst().result.map { it.text!! }
        assertTrue(posts.toString(), posts.isNotEmpty() && posts.all { "posted" in it })
        val interactions = api.getSectionActivity(url, 1, 1, 20).blockingFirst().result.map { it.text!! }
        assertTrue(interactions.toString(), interactions.isNotEmpty() && interactions.all { "commented on" in it })
    }
}
