/*
 * Passes each event operation straight to EventClient.api, which rebuilds the API on every call.
 * Arguments are forwarded unchanged, so null search or filter values reach Retrofit and are
 * omitted from the query. Each function returns the Response, and status and error handling are
 * left to callers.
 */
package com.dorralia.raftr.repository.event

import com.dorralia.raftr.api.entities.body.EventCheckInBody

class EventRepository(private val client: EventClient) {
    /**
     * Returns users still pending check-in, forwarding the search text and paging to the
     * pending_users endpoint.
     */
    suspend fun getEventCheckedInPendingUsers(
        eventPk: Int,
        searchQuery: String?,
        page: Int,
        limit: Int,
    ) = client.api.getEventCheckInPendingUsers(eventPk, searchQuery, page, limit)

    /**
     * Passing null for checkedInOnly omits the filter entirely, which is not the same as sending
     * false.
     */
    suspend fun getEventCheckedInUsers(
        eventPk: Int,
        searchQuery: String?,
        checkedInOnly: Boolean?,
        page: Int,
        limit: Int,
    ) = client.api.getEventCheckedInUsers(eventPk, searchQuery, checkedInOnly, page, limit)

    suspend fun getEventCheckedOutUsers(eventPk: Int, searchQuery: String?, page: Int, limit: Int) =
        client.api.getEventCheckedOutUsers(eventPk, searchQuery, page, limit)

    suspend fun checkIn(eventPk: Int, body: EventCheckInBody) = client.api.checkInEventMember(eventPk, body)

    suspend fun removeMemberCheckIn(eventPk: Int, body: EventCheckInBody) =
        client.api.removeMemberCheckIn(eventPk, body)

    suspend fun getMyCheckIn(eventPk: Int) = client.api.getMyCheckIn(eventPk)
    suspend fun registerToEvent(eventPk: Int) = client.api.registerToEvent(eventPk)
    suspend fun unregisterFromEvent(eventPk: Int) = client.api.unregisterFromEvent(eventPk)

    suspend fun checkOut(eventPk: Int, body: EventCheckInBody) = client.api.checkOutEventMember(eventPk, body)

    /**
     * Wraps rating and comment into an EventFeedbackBody, so either can be null and still be sent.
     */
    suspend fun sendEventFeedback(eventPk: Int, rating: Int?, comment: String?) =
        client.api.sendEventFeedback(eventPk, EventFeedbackBody(rating, comment))
}
