package com.dorralia.raftr.checkin

import androidx.lifecycle.viewModelScope
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.base.LoadingState
import com.dorralia.raftr.common.RaftrResponse
import com.dorralia.raftr.common.extensions.raftrCall
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

/** The event's members still to check in, a selection of them, and the admin check-in. */
class CheckInMembersViewModel(private val repository: CheckInMembersRepository) : BaseViewModel() {

    private val stateChannel = Channel<CheckInMembersState>()
    val state: Flow<CheckInMembersState> = stateChannel.receiveAsFlow()

    val selectedMembers = arrayListOf<Profile>()
    private var loadingPage = false

    /** The event post; setting it also starts the lists without a search. */
    var post: Post
        get() = repository.post
        set(value) {
            repository.post = value
            repository.searchQuery = null
        }

    /** Reloads the first page; without a query the current search is kept. */
    fun getCheckInPendingMembers(query: String? = repository.searchQuery) {
        repository.searchQuery = query
        viewModelScope.launch {
            handleLoading(LoadingState.Loading)
            when (val response = raftrCall { repository.getEventCheckInPendingUsers() }) {
                is RaftrResponse.Success -> stateChannel.send(CheckInMembersState.CheckInPendingMembers(response.data.result))
                else -> handleError(response)
            }
            handleLoading(LoadingState.OnIdle)
        }
    }

    fun loadNextPage() {
        if (loadingPage || !repository.hasMoreCheckInPending) return
        loadingPage = true
        viewModelScope.launch {
            when (val response = raftrCall { repository.getEventCheckInPendingUsersPage() }) {
                is RaftrResponse.Success -> stateChannel.send(CheckInMembersState.CheckInPendingMembersPage(response.data.result))
                else -> handleError(response)
            }
            loadingPage = false
        }
    }

    /** Adds the member to the selection, or removes them if already selected. */
    fun updateMembers(profile: Profile) {
        if (!selectedMembers.removeAll { it.pk == profile.pk }) selectedMembers.add(profile)
    }

    fun checkInMembers() {
        if (selectedMembers.isEmpty()) return
        viewModelScope.launch {
            handleLoading(LoadingState.Loading)
            when (val response = raftrCall { repository.checkInMembers(selectedMembers) }) {
                is RaftrResponse.Success -> {
                    selectedMembers.clear()
                    stateChannel.send(CheckInMembersState.MembersCheckInSuccess(response.data))
                    getCheckInPendingMembers()
                }
                else -> handleError(response)
            }
            handleLoading(LoadingState.OnIdle)
        }
    }
}
