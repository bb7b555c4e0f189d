package com.dorralia.raftr.checkin

/** The event's members still to check in, a selection of them, and the admin check-in. */
class CheckInMembersViewModel(private val repository: CheckInMembersRepository) : EventMembersViewModel<CheckInMembersState>(
    repository::post, repository::searchQuery, { repository.hasMoreCheckInPending },
    { repository.getEventCheckInPendingUsers() }, { repository.getEventCheckInPendingUsersPage() },
    { CheckInMembersState.CheckInPendingMembers(it) }, { CheckInMembersState.CheckInPendingMembersPage(it) }
) {
    /** Reloads the first page; without a query the current search is kept. */
    fun getCheckInPendingMembers(query: String? = repository.searchQuery) = loadMembers(query)

    fun checkInMembers() = updateSelected({ repository.checkInMembers(it) }) {
        CheckInMembersState.MembersCheckInSuccess(it.orEmpty())
    }
}
