/*
 * Calls EventRepository and PostComposerRepository, taken from Koin's global context, against
 * TestBackend and checks status codes and bodies. signedIn stores the member's session with the
 * backend and then runs the suspend block with runBlocking, so the calls go out as that member. A
 * nested signedIn switches the session and does not switch it back. Event 14003 is checked out of
 * and listed, 14001's pending members are paged and searched, registration and feedback are tried
 * on several events, and the series 14010 to 14012 is split.
 */
package com.dorralia.raftr.events

import com.dorralia.raftr.TestBackend
import com.dorralia.raftr.api.GsonForceNull
import com.dorralia.raftr.api.entities.Event.CheckInMethod
import com.dorralia.raftr.api.entities.body.EventCheckInBody
import com.dorralia.raftr.common.RaftrResponse
import com.dorralia.raftr.composer.PostComposerRepository
import com.dorralia.raftr.composer.entities.EventBody
import com.dorralia.raftr.composer.entities.PostBody
import com.dorralia.raftr.repository.event.EventRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import java.time.Instant

/** The rules behind check-out, attendance, registration, feedback and series, through the app's repositories. */
@RunWith(RobolectricTestRunner::class)
class EventRulesTest {

    @get:Rule
    val server = TestBackend()

    /**
     * Each access asks Koin afresh, so the repository is whichever one the test's context
     * currently holds.
     */
    private val events get() = GlobalContext.get().get<EventRepository>()

    private fun <T> signedIn(name: String, block: suspend () -> T): T {
        server.storeSession("$name@northfield.example", "$name-pass-14")
        return runBlocking { block() }
    }

    /**
     * Builds a body checking the given user pks in or out by [method].
     */
    private fun by(method: CheckInMethod, vararg users: Int) = EventCheckInBody(method, users.toList())

    @Test
    fun checkOutKeepsItsWindowItsMethodsAndWhoMayCheckWhomOut() {
        signedIn("nia") {
            // Nia's check-out is refused with 400 at 14001, and with 400 at 14003 by QR. Checking
            // member 14003 out by hand and listing checked-in users both give 403.
            assertEquals(400, events.checkOut(14001, by(CheckInMethod.QR_Scan, 14001)).code())
            assertEquals(400, events.checkOut(14003, by(CheckInMethod.QR_Scan, 14001)).code())
            assertEquals(403, events.checkOut(14003, by(CheckInMethod.Manual, 14003)).code())
            assertEquals(403, events.getEventCheckedInUsers(14003, null, null, 1, 20).code())
            // Nia checking herself out by hand succeeds, and the returned record keeps Manual.
            assertEquals(CheckInMethod.Manual, events.checkOut(14003, by(CheckInMethod.Manual, 14001)).body()!!.single().checkOutMethod)
            // An event that checks out by itself does so once check-out closes.
            assertEquals(CheckInMethod.Automatic, events.getMyCheckIn(14004).body()!!.checkOutMethod)
        }
        signedIn("leo") {
            assertEquals(400, events.checkOut(14003, by(CheckInMethod.Admin, 14005)).code())
            // Leo's check-out of 14005 is refused with 400 while 14004 succeeds.
            assertEquals(200, events.checkOut(14003, by(CheckInMethod.Admin, 14004)).code())
            assertEquals(listOf(14001, 14004), events.getEventCheckedOutUsers(14003, null, 1, 20).body()!!.result.map { it.pk })
            // With true as the third argument, only 14003 is listed, the member not checked out.
            assertEquals(listOf(14003), events.getEventCheckedInUsers(14003, null, true, 1, 20).body()!!.result.map { it.pk })
        }
    }

    @Test
    fun pendingMembersArePagedAndSearched() = signedIn("leo") {
        // With three per page, the count is 4. Page 1 holds the first three names and page 2 the
        // last one.
        val first = events.getEventCheckedInPendingUsers(14001, null, 1, 3).body()!!
        assertEquals(4, first.count)
        assertEquals(listOf("Lena Joseki", "Leo Komi", "Milo Tenuki"), first.result.map { it.name })
        assertEquals(listOf("Nia Stone"), events.getEventCheckedInPendingUsers(14001, null, 2, 3).body()!!.result.map { it.name })
        // The search term "mil" matches only Milo Tenuki.
        assertEquals(listOf("Milo Tenuki"), events.getEventCheckedInPendingUsers(14001, "mil", 1, 3).body()!!.result.map { it.name })
        // Nia may not list pending members, and her session stays in place for the rest of this
        // block.
        assertEquals(403, signedIn("nia") { events.getEventCheckedInPendingUsers(14001, null, 1, 3).code() })
    }

    @Test
    fun registrationAndFeedbackKeepTheirRules() = signedIn("nia") {
        // Registering for 14003 is refused, and registering for 14002 succeeds with no content.
        assertEquals(400, events.registerToEvent(14003).code())
        assertEquals(204, events.registerToEvent(14002).code())
        // A rating for 14002 is refused, and at 14004 a rating of 6 and a blank comment are both
        // refused.
        assertEquals(400, events.sendEventFeedback(14002, 5, null).code())
        assertEquals(400, events.sendEventFeedback(14004, 6, null).code())
        assertEquals(400, events.sendEventFeedback(14004, null, " ").code())
        assertEquals(201, events.sendEventFeedback(14004, null, "Loved it.").code())
        // Once one feedback for 14004 is accepted, a further one is refused.
        assertEquals(400, events.sendEventFeedback(14004, 5, null).code())
    }

    @Test
    fun movingOneOccurrenceWithTheFollowingOnesMakesThemASeriesOfTheirOwn() = signedIn("leo") {
        val series = server.backend.store().all("posts").map { it.asJsonObject }.filter { it["pk"].asInt in 14010..14012 }.associateBy { it["pk"].asInt }
        fun start(pk: Int) = Instant.parse(series.getValue(pk)["event"].asJsonObject["start_date"].asString)
        // The second occurrence is moved one hour later.
        val moved = start(14011).plusSeconds(3600)
        val body = PostBody(14001, "Go Study Group", "Review of our games.").apply {
            event = EventBody("Go Study Group", "Review of our games.").apply {
                startDate = moved.toString()
                endDate = moved.plusSeconds(7200).toString()
                recurrences = GsonForceNull(series.getValue(14011)["event"].asJsonObject["recurrences"].asString)
                // With this set, 14011 is to head a series of its own, as the checks below expect.
                promoteToParent = true
            }
        }
        assertTrue(GlobalContext.get().get<PostComposerRepository>().updatePost(14011, body) is RaftrResponse.Success)

        val after = server.backend.store().all("posts").map { it.asJsonObject }.filter { it["pk"].asInt in 14010..14012 }
            .associate { it["pk"].asInt to it["event"].asJsonObject }
        // 14011 no longer has a parent.
        assertEquals(null, after.getValue(14011)["recurrence_parent_pk"])
        // 14012 now hangs from 14011 and moved by the same hour.
        assertEquals(14011, after.getValue(14012)["recurrence_parent_pk"].asInt)
        assertEquals(start(14012).plusSeconds(3600), Instant.parse(after.getValue(14012)["start_date"].asString))
        // 14010 keeps its start, and its rule gains an UNTIL end. The message shows the rule if
        // that check fails.
        assertEquals(start(14010), Instant.parse(after.getValue(14010)["start_date"].asString))
        assertTrue(after.getValue(14010)["recurrences"].asString, after.getValue(14010)["recurrences"].asString.contains(";UNTIL="))
    }
}
