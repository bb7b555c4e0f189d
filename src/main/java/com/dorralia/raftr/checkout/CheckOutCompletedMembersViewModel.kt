package com.dorralia.raftr.checkout

import com.dorralia.raftr.checkin.EventMembersViewModel

/** The event's checked-out members, page by page. */
class CheckOutCompletedMembersViewModel(private val repository: CheckOutMembersRepository) : EventMembersViewModel<CheckOutMembersState>(
    repository::post, repository::searchQuery, { repository.hasMoreCheckedOut },
    { repository.getEventCheckedOutUsers() }, { repository.getEventCheckedOutUsersPage() },
    { CheckOutMembersState.Members(it) }, { CheckOutMembersState.MembersPage(it) }
) {
    /** Reloads the first page; without a query the current search is kept. */
    fun getCheckedOutMembers(query: String? = repository.searchQuery) = loadMembers(query)
}
