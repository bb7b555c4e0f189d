/*
 * Pages through an event's checked-in and checked-out members and checks selected members out,
 * passing every request to EventRepository. Each list keeps its own page counter and more-pages
 * flag: the first call loads page 1, and each page call moves on by one page. Both calls set the
 * flag from whether the result links to a next page. post must be set before any call, and
 * searchQuery is read again for each request.
 */
package com.dorralia.raftr.checkout

import com.dorralia.raftr.api.PagedResult
import com.dorralia.raftr.api.entities.Event
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.body.EventCheckInBody
import com.dorralia.raftr.repository.event.EventRepository
import retrofit2.Response

class CheckOutMembersRepository(private val eventRepository: EventRepository) {

    lateinit var post: Post
    var searchQuery : String? = null
    private var checkedInPage = 1
    private val limit = 20

    var hasMoreCheckedIn = true

    private var checkedOutPage = 1
    var hasMoreCheckedOut = true


    suspend fun getEventCheckedInUsers(): Response<PagedResult<Profile>> {
        checkedInPage = 1
        return eventRepository
            .getEventCheckedInUsers(post.event.pk,
                searchQuery,
                true,
                checkedInPage,
                limit).also {
                // A missing body, as on an error response, also makes this false.
                hasMoreCheckedIn = it.body()?.links?.next != null
            }
    }

    suspend fun getEventCheckedInUsersPage(): Response<PagedResult<Profile>> {
        // The counter goes up before the request and is not undone if the request fails.
        checkedInPage++
        return eventRepository
            .getEventCheckedInUsers(post.event.pk,
                searchQuery,
                true,
                checkedInPage,
                limit).also {
                hasMoreCheckedIn = it.body()?.links?.next != null
            }
    }

    suspend fun getEventCheckedOutUsers(): Response<PagedResult<Profile>> {
        checkedOutPage = 1
        return eventRepository
            .getEventCheckedOutUsers(post.event.pk, searchQuery, checkedOutPage, limit).also {
                hasMoreCheckedOut = it.body()?.links?.next != null
            }
    }

    suspend fun getEventCheckedOutUsersPage(): Response<PagedResult<Profile>> {
        checkedOutPage++
        return eventRepository
            .getEventCheckedOutUsers(post.event.pk, searchQuery, checkedOutPage, limit).also {
                hasMoreCheckedOut = it.body()?.links?.next != null
            }
    }

    suspend fun checkOutMembers(selectedMembers: ArrayList<Profile>): Response<List<Profile>> {
        val selectedPks = selectedMembers.map { it.pk }
        // Members are sent by pk only, with the Admin check-in method.
        val body = EventCheckInBody(Event.CheckInMethod.Admin, selectedPks)
        return eventRepository.checkOut(post.event.pk, body)
    }
}
