/*
 * Fetches and pages through the members of the event attached to `post`, split into those pending
 * check-in and those already checked in, and sends admin check-in or check-in removal requests for
 * chosen profiles through `EventRepository`. Each list has its own page counter and has-more flag.
 * The first-page method resets the counter to 1, and the page method raises it before fetching.
 * `post` must be set before any call, because every request reads `post.event.pk`.
 */
package com.dorralia.raftr.checkin

import com.dorralia.raftr.api.PagedResult
import com.dorralia.raftr.api.entities.Event
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.body.EventCheckInBody
import com.dorralia.raftr.repository.event.EventRepository
import okhttp3.ResponseBody
import retrofit2.Response

class CheckInMembersRepository(
    private val eventRepository: EventRepository,
) {
    /**
     * Reading this before assignment throws `UninitializedPropertyAccessException`, so callers set
     * it first.
     */
    lateinit var post: Post
    var searchQuery: String? = null
    private var checkedInPage = 1
    private val limit = 20
    var hasMoreCheckedIn = true
    private var checkInPendingPage = 1
    var hasMoreCheckInPending = true

    suspend fun getEventCheckInPendingUsers(): Response<PagedResult<Profile>> {
        checkInPendingPage = 1
        val response = eventRepository.getEventCheckedInPendingUsers(
            eventPk = post.event.pk,
            searchQuery = searchQuery,
            page = checkInPendingPage,
            limit = limit
        )
        // The flag is false when the body is null (for example on an error response) or when the
        // result has no next link.
        hasMoreCheckInPending = response.body()?.links?.next != null
        return response
    }

    suspend fun getEventCheckInPendingUsersPage(): Response<PagedResult<Profile>> {
        // The counter is raised before the request, so after the first page (1) this asks for page
        // 2, then 3, and so on.
        checkInPendingPage += 1
        val response = eventRepository.getEventCheckedInPendingUsers(
            eventPk = post.event.pk,
            searchQuery = searchQuery,
            page = checkInPendingPage,
            limit = limit
        )
        hasMoreCheckInPending = response.body()?.links?.next != null
        return response
    }

    suspend fun getEventCheckedInUsers(): Response<PagedResult<Profile>> {
        checkedInPage = 1
        val response = eventRepository.getEventCheckedInUsers(
            eventPk = post.event.pk,
            searchQuery = searchQuery,
            checkedInOnly = true,
            page = checkedInPage,
            limit = limit
        )
        hasMoreCheckedIn = response.body()?.links?.next != null
        return response
    }

    suspend fun getEventCheckedInUsersPage(): Response<PagedResult<Profile>> {
        checkedInPage += 1
        val response = eventRepository.getEventCheckedInUsers(
            eventPk = post.event.pk,
            searchQuery = searchQuery,
            checkedInOnly = true,
            page = checkedInPage,
            limit = limit
        )
        hasMoreCheckedIn = response.body()?.links?.next != null
        return response
    }

    suspend fun checkInMembers(selectedMembers: ArrayList<Profile>): Response<List<Profile>> {
        // Only the profiles' pks are sent, tagged with the Admin check-in method.
        val memberPks = selectedMembers.map { it.pk }
        return eventRepository.checkIn(
            eventPk = post.event.pk,
            body = EventCheckInBody(
                Event.CheckInMethod.Admin,
                memberPks,
            )
        )
    }

    suspend fun removeCheckedInMembers(selectedMembers: ArrayList<Profile>): Response<ResponseBody> {
        val memberPks = selectedMembers.map { it.pk }
        // This sends the same Admin body as `checkInMembers` but returns the raw `ResponseBody`.
        return eventRepository.removeMemberCheckIn(
            eventPk = post.event.pk,
            body = EventCheckInBody(
                Event.CheckInMethod.Admin,
                memberPks,
            )
        )
    }
}
