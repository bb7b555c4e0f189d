/*
 * Calls the API service and the Koin-registered repositories directly against the test backend,
 * switching the stored session between accounts to check what each role may do. Rx calls are
 * turned into an ErrorReason by refused, and coroutine calls are reduced to an HTTP code by
 * status. votes reads the backend's stored poll to confirm where a vote landed. Every call acts as
 * the account stored just before it, so the order of storeSession and the calls after it matters.
 */
package com.dorralia.raftr.polls

import com.dorralia.raftr.TestBackend
import com.dorralia.raftr.api.RaftrApiService
import com.dorralia.raftr.api.entities.ListItem
import com.dorralia.raftr.api.entities.body.CreateListItemBody
import com.dorralia.raftr.common.RaftrResponse
import com.dorralia.raftr.composer.PostComposerRepository
import com.dorralia.raftr.composer.list.ListItemComposerRepository
import com.dorralia.raftr.isolatedview.IsolatedViewRepository
import com.dorralia.raftr.utils.NetworkUtils
import com.dorralia.raftr.utils.NetworkUtils.ErrorReason
import io.reactivex.Observable
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException
import retrofit2.Response

/**
 * The rules the poll and list screens rest on, through the app's own API service and
 * repositories: who votes and when, whose votes show, who reviews options, who changes a list,
 * and how its entries filter and page. In Chess Club: Ben leads, Cleo co-leads, Ada is a member.
 */
@RunWith(RobolectricTestRunner::class)
class PollAndListRulesTest {

    /**
     * Supplies the backend that each call reaches and the store that votes reads; storeSession on
     * it sets the account for the calls that follow.
     */
    @get:Rule
    val server = TestBackend()

    /**
     * Read through getters, so each use looks up the current instance instead of one captured when
     * the test class is built.
     */
    private val api get() = RaftrApiService.getInstance()
    private val isolated get() = GlobalContext.get().get<IsolatedViewRepository>()

    /**
     * Waits for the first item: a success gives null, and a RuntimeException from blockingFirst is
     * mapped through NetworkUtils.getErrorType, whose pair's first part is the reason asserted.
     */
    private fun <T : Any> Observable<T>.refused(): ErrorReason? =
        try {
            blockingFirst(); null
        } catch (e: RuntimeException) {
            NetworkUtils.getErrorType(e).first
        }

    /**
     * Runs a suspending Retrofit call in runBlocking and keeps only its HTTP code, so a refusal
     * shows as 403 or 404 without reading a body.
     */
    private fun <T> status(call: suspend () -> Response<T>) = runBlocking { call().code() }

    /**
     * Finds the stored post whose poll has this pk and returns its votes object, keyed by option
     * pk as a string, each holding an array of voter pks; first throws if no post carries that
     * poll.
     */
    private fun votes(pollPk: Int) = server.backend.store().all("posts").map { it.asJsonObject }
        .first { it.has("poll") && it["poll"].asJsonObject["pk"].asInt == pollPk }["poll"].asJsonObject["votes"].asJsonObject

    @Test
    fun membersVoteOnceWhileThePollIsOpen() {
        server.storeSession("ada@northfield.example", "ada-pass-1")
        assertNull(api.votePollOption(1).refused())
        assertNull(api.votePollOption(2).refused())
        // The member voted for option 1 and then option 2, yet only option 2 holds pk 1 while
        // option 1 keeps a single other voter, so the second vote moved the first instead of
        // adding to it.
        assertEquals("[2]", votes(1)["1"].toString())
        assertEquals("[1]", votes(1)["2"].toString())
        // The same member gets Forbidden for options 15008 and 15006, and those votes are not
        // recorded.
        assertEquals(ErrorReason.Forbidden, api.votePollOption(15008).refused())
        assertEquals(ErrorReason.Forbidden, api.votePollOption(15006).refused())
        // Read as a raw HttpException because the exact 404 is asserted; a success leaves null,
        // and the cast then fails the test.
        assertEquals(404, (runCatching { api.removeMyVote(1).blockingFirst() }.exceptionOrNull() as HttpException).code())
        server.storeSession("dev@lakeside.example", "dev-pass-4")
        // An account outside the club gets NotMember, not Forbidden, for the same option 1.
        assertEquals(ErrorReason.NotMember, api.votePollOption(1).refused())
    }

    @Test
    fun votersShowWhereThePollAllowsAndOptionsAreReviewedByItsAuthor() {
        server.storeSession("ada@northfield.example", "ada-pass-1")
        // Poll 15003 hides its voters from the member, while poll 15001 lists them in the order
        // asserted.
        assertEquals(ErrorReason.Forbidden, api.getPollOptionVoters(15003L, 1, 10).refused())
        assertEquals(listOf("Ben Example", "Cleo Demo"), api.getPollOptionVoters(15001L, 1, 10).blockingFirst().result.map { it.name })
        // The member can list the pending options of poll 15003, but the leader gets 403 just
        // below, so reviewing follows the poll's author, not the club role.
        assertEquals(listOf("Park pavilion", "Rooftop"), runBlocking { isolated.getPollOptionsToApprove(15003).body()!!.result.map { it.text } })
        server.storeSession("ben@northfield.example", "ben-pass-2")
        assertEquals(403, status { isolated.getPollOptionsToApprove(15003) })
        assertEquals(403, status { isolated.approvePollOption(15007) })
        // The leader does get poll 15003's voters, unlike the member above, and only one name is
        // listed.
        assertEquals(listOf("Cleo Demo"), api.getPollOptionVoters(15003L, 1, 10).blockingFirst().result.map { it.name })
        // Approving through the API service is refused as well, matching the repository's 403
        // above.
        assertEquals(ErrorReason.Forbidden, api.approvePollCustomResponse(15007).refused())
        // Deleting option 15006 succeeds for the leader with 204, even though approving was
        // refused.
        assertEquals(204, status { isolated.deletePollOption(15006) })
    }

    @Test
    fun listEntriesFilterAndPageForTheViewerAndOnlyTheOwnerAddsThem() {
        server.storeSession("ada@northfield.example", "ada-pass-1")
        // The member creates a list with createContentList(2) and keeps its pk; the cast fails the
        // test unless the call succeeds.
        val unposted = (runBlocking { GlobalContext.get().get<PostComposerRepository>().createContentList(2) } as RaftrResponse.Success).data.pk
        server.storeSession("cleo@northfield.example", "cleo-pass-3")
        // The co-leader asking for the items of that new list gets 404.
        assertEquals(404, status { isolated.getContentListItems(unposted, "", null, 1, 10) })
        // Maps one page of list 15001 to its entry titles, falling back to name where title is
        // null, paired with the next-page link, which is null on the last page.
        fun titles(type: String, tasks: Int?, page: Int = 1, limit: Int = 10) =
            runBlocking { isolated.getContentListItems(15001, type, tasks, page, limit).body()!! }.let { page -> page.result.map { it.title ?: it.name } to page.links.next }
        // With tasks 1 only the two task entries remain, with tasks 0 the other three, and with
        // type LOCATION only the location; an empty type and null tasks apply no filter.
        assertEquals(listOf("Pay the dues", "Sign the roster") to null, titles("", 1))
        assertEquals(listOf("Rules of the club", "Hartley Library", "Cleo Demo") to null, titles("", 0))
        assertEquals(listOf("Hartley Library") to null, titles("LOCATION", null))
        // Limit 2 makes pages of two entries, so page 2 starts at the third unfiltered entry (Cleo
        // Demo, Pay the dues), and page 1 has a next link because more entries follow.
        assertEquals(listOf("Cleo Demo", "Pay the dues"), titles("", null, page = 2, limit = 2).first)
        assertTrue(titles("", null, limit = 2).second != null)
        // isCompletedByMe depends on the viewer: for the co-leader, entry 15004 is done and 15005
        // is not.
        assertEquals(true, runBlocking { isolated.getListItemDetail("15004").body()!!.isCompletedByMe })
        assertEquals(false, runBlocking { isolated.getListItemDetail("15005").body()!!.isCompletedByMe })
        // markTaskCompleted on 15001, the pk used above as the list itself, returns 400.
        assertEquals(400, status { isolated.markTaskCompleted("15001") })
        val composer = GlobalContext.get().get<ListItemComposerRepository>()
        // The co-leader adding an entry through the composer repository gets a RaftrResponse.Pair
        // with code 403; the assertion message shows the whole response if not.
        val refused = runBlocking { composer.createListItem(CreateListItemBody(15001, "Snacks", null, itemType = ListItem.ItemType.ITEM)) }
        assertTrue(refused.toString(), refused is RaftrResponse.Pair && refused.code == 403)
    }
}
