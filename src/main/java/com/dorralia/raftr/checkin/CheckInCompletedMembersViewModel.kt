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

/** The event's checked-in members, a selection of them, and removing their check-in. */
class CheckInCompletedMembersViewModel(private val repository: CheckInMembersRepository) : BaseViewModel() {

    private val stateChannel = Channel<CheckInMembersState>()
    val checkInMembers: Flow<CheckInMembersState> = stateChannel.receiveAsFlow()

    val selectedMembers = arrayListOf<Profile>()
    private var loadingPage = false

    var post: Post
        get() = repository.post
        set(value) {
            repository.post = value
            repository.searchQuery = null
        }

    /** Reloads the first page; without a query the current search is kept. */
    fun getCheckedInMembers(query: String? = repository.searchQuery) {
        repository.searchQuery = query
        viewModelScope.launch {
            handleLoading(LoadingState.Loading)
            when (val response = raftrCall { repository.getEventCheckedInUsers() }) {
                is RaftrResponse.Success -> stateChannel.send(CheckInMembersState.CheckedInMembers(response.data.result))
                else -> handleError(response)
            }
            handleLoading(LoadingState.OnIdle)
        }
    }

    fun loadNextPage() {
        if (loadingPage || !repository.hasMoreCheckedIn) return
        loadingPage = true
        viewModelScope.launch {
            when (val response = raftrCall { repository.getEventCheckedInUsersPage() }) {
                is RaftrResponse.Success -> stateChannel.send(CheckInMembersState.CheckedInMembersPage(response.data.result))
                else -> handleError(response)
            }
            loadingPage = false
        }
    }

    fun updateMembers(profile: Profile) {
        if (!selectedMembers.removeAll { it.pk == profile.pk }) selectedMembers.add(profile)
    }

    fun removeCheckedInMembers() {
        if (selectedMembers.isEmpty()) return
        viewModelScope.launch {
            handleLoading(LoadingState.Loading)
            val response = raftrCall { repository.removeCheckedInMembers(selectedMembers) }
            if (response is RaftrResponse.Success || response == RaftrResponse.EmptySuccess) {
                selectedMembers.clear()
                stateChannel.send(CheckInMembersState.MembersCheckInRemovedSuccess)
                getCheckedInMembers()
            } else handleError(response)
            handleLoading(LoadingState.OnIdle)
        }
    }
}
