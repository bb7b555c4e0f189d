/*
 * Checks the backend's rules for comments, reactions and check-ins by calling the app's own
 * repositories, which come from the Koin container, while a stored session decides who the caller
 * is. signedIn stores a session and then runs the suspend block under runBlocking. A nested call
 * stores another user's session before its own block runs. code and data cast a response to its
 * error or success form, so an unexpected outcome fails with a ClassCastException rather than an
 * assertion message.
 */
package com.dorralia.raftr.sockets

import com.dorralia.raftr.TestBackend
import com.dorralia.raftr.api.entities.Event.CheckInMethod
import com.dorralia.raftr.api.entities.PostReply
import com.dorralia.raftr.api.entities.body.EventCheckInBody
import com.dorralia.raftr.commentsList.model.CommentsListRepository
import com.dorralia.raftr.common.RaftrResponse
import com.dorralia.raftr.repository.event.EventRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner

/** The rules behind the comments and check-ins, through the app's repositories against the backend. */
@RunWith(RobolectricTestRunner::class)
class CommentAndCheckInRulesTest {

    @get:Rule
    val server = TestBackend()

    /**
     * A getter, not a stored value, so the repository is looked up from Koin on each use rather
     * than when the test instance is built.
     */
    private val comments get() = GlobalContext.get().get<CommentsListRepository>()
    private val events get() = GlobalContext.get().get<EventRepository>()

    private fun <T> signedIn(email: String, password: String, block: suspend () -> T): T {
        server.storeSession(email, password)
        return runBlocking { block() }
    }

    /**
     * Error answers come back as RaftrResponse.Pair carrying the HTTP code; a success fails this
     * cast.
     */
    private fun code(response: RaftrResponse<*>) = (response as RaftrResponse.Pair).code

    private fun <T> data(response: RaftrResponse<T>) = (response as RaftrResponse.Success).data

    /**
     * Pairs of group and count in the order the backend returns them, so the assertions compare
     * the order as well as the counts.
     */
    private fun groups(comment: PostReply) = comment.reactions.map { it.group to it.count }

    @Test
    fun repliesAreListedApartAndOnlyMembersAndAuthorsWrite() = signedIn("ada@northfield.example", "ada-pass-1") {
        // Only top-level comments come back here, each with its reply count; the reply itself is
        // fetched on its own through fetchReplies below.
        val top = data(comments.fetchComments(1, 1, 10)).result
        assertEquals(listOf("Hi! I play the Italian a lot." to 1), top.map { it.text to it.repliesCount })
        assertEquals(listOf("Welcome, Ada."), data(comments.fetchReplies(1, 1, 10)).result.map { it.text })

        // Gus sees the open Chess Club's posts but isn't a member; Jun didn't write Ivo's comment.
        assertEquals(403, signedIn("gus@northfield.example", "gus-pass-6") { code(comments.postComment(1, "Hello", null, null, null)) })
        assertEquals(403, signedIn("jun@northfield.example", "jun-pass-8") { code(comments.editComment("8001", "Changed", null, null)) })
    }

    @Test
    fun reactionsAreGroupedWithTheViewersOwnFirst() {
        // The comment's author reacts first; the second user's own reaction then comes back ahead
        // of it, although it was added later.
        signedIn("ivo@northfield.example", "ivo-pass-8") { comments.addReaction(8001, "♟️") }
        val seenByJun = signedIn("jun@northfield.example", "jun-pass-8") { data(comments.addReaction(8001, "🎉")) }
        assertEquals(listOf("🎉" to 1, "♟️" to 1), groups(seenByJun))
        // hasDefaultReaction follows whether the caller has reacted: true just after adding, false
        // once the author removes their only reaction.
        assertEquals(true, seenByJun.hasDefaultReaction)

        signedIn("ivo@northfield.example", "ivo-pass-8") {
            // Seen by the author, the same two groups come back in the opposite order, with the
            // author's own first.
            assertEquals(listOf("♟️" to 1, "🎉" to 1), groups(data(comments.fetchComments(8001, 1, 10)).result.single()))
            val after = data(comments.removeReaction(8001, "♟️"))
            assertEquals(listOf("🎉" to 1), groups(after))
            assertEquals(false, after.hasDefaultReaction)
        }
    }

    @Test
    fun onlyAdminsCheckOthersInByTheEventsMethodsWhileCheckInIsOpen() = signedIn("ivo@northfield.example", "ivo-pass-8") {
        // The caller has no check-in yet, hence 404 before any is made.
        assertEquals(404, events.getMyCheckIn(8001).code())
        // For this caller the Admin method is refused with 403 and QR_Scan with 400, while Manual
        // goes through and is what getMyCheckIn then reports.
        assertEquals(403, events.checkIn(8001, EventCheckInBody(CheckInMethod.Admin, listOf(8003))).code())
        assertEquals(400, events.checkIn(8001, EventCheckInBody(CheckInMethod.QR_Scan, listOf(8002))).code())
        assertEquals(CheckInMethod.Manual, events.checkIn(8001, EventCheckInBody(CheckInMethod.Manual, listOf(8002))).body()!!.single().checkInMethod)
        assertEquals(CheckInMethod.Manual, events.getMyCheckIn(8001).body()!!.checkInMethod)

        // Friday Blitz Night takes manual check-in, but only once it starts.
        assertEquals(400, signedIn("ada@northfield.example", "ada-pass-1") { events.checkIn(1, EventCheckInBody(CheckInMethod.Manual, listOf(1))).code() })
    }
}
