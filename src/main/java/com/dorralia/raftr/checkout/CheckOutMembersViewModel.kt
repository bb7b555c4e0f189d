package com.dorralia.raftr.checkout

import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.checkin.EventMembersViewModel

/** What the two check-out lists show: a first page, a further page, or a finished check-out. */
sealed class CheckOutMembersState {
    class Members(val members: List<Profile>) : CheckOutMembersState()
    class MembersPage(val members: List<Profile>) : CheckOutMembersState()
    class MembersCheckOutSuccess(val members: List<Profile>) : CheckOutMembersState()
}

/** The checked-in members still to check out, a selection of them, and the admin check-out. */
class CheckOutMembersViewModel(private val repository: CheckOutMembersRepository) : EventMembersViewModel<CheckOutMembersState>(
    repository::post, repository::searchQuery, { repository.hasMoreCheckedIn },
    { repository.getEventCheckedInUsers() }, { repository.getEventCheckedInUsersPage() },
    { CheckOutMembersState.Members(it) }, { CheckOutMembersState.MembersPage(it) }
) {
    /** Reloads the first page; without a query the current search is kept. */
    fun getCheckOutPendingMembers(query: String? = repository.searchQuery) = loadMembers(query)

    fun checkOutMembers() = updateSelected({ repository.checkOutMembers(it) }) {
        CheckOutMembersState.MembersCheckOutSuccess(it.orEmpty())
    }
}
