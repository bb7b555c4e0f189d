package com.dorralia.raftr.checkin

/** The event's checked-in members, a selection of them, and removing their check-in. */
class CheckInCompletedMembersViewModel(private val repository: CheckInMembersRepository) : EventMembersViewModel<CheckInMembersState>(
    repository::post, repository::searchQuery, { repository.hasMoreCheckedIn },
    { repository.getEventCheckedInUsers() }, { repository.getEventCheckedInUsersPage() },
    { CheckInMembersState.CheckedInMembers(it) }, { CheckInMembersState.CheckedInMembersPage(it) }
) {
    val checkInMembers get() = state

    /** Reloads the first page; without a query the current search is kept. */
    fun getCheckedInMembers(query: String? = repository.searchQuery) = loadMembers(query)

    fun removeCheckedInMembers() = updateSelected({ repository.removeCheckedInMembers(it) }) {
        CheckInMembersState.MembersCheckInRemovedSuccess
    }
}
