package com.dorralia.raftr.checkout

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

/** What the two check-out lists show: a first page, a further page, or a finished check-out. */
sealed class CheckOutMembersState {
    class Members(val members: List<Profile>) : CheckOutMembersState()
    class MembersPage(val members: List<Profile>) : CheckOutMembersState()
    class MembersCheckOutSuccess(val members: List<Profile>) : CheckOutMembersState()
}

/** The checked-in members still to check out, a selection of them, and the admin check-out. */
class CheckOutMembersViewModel(private val repository: CheckOutMembersRepository) : BaseViewModel() {

    private val stateChannel = Channel<CheckOutMembersState>()
    val state: Flow<CheckOutMembersState> = stateChannel.receiveAsFlow()

    val selectedMembers = arrayListOf<Profile>()
    private var loadingPage = false

    var post: Post
        get() = repository.post
        set(value) {
            repository.post = value
            repository.searchQuery = null
        }

    /** Reloads the first page; without a query the current search is kept. */
    fun getCheckOutPendingMembers(query: String? = repository.searchQuery) {
        repository.searchQuery = query
        viewModelScope.launch {
            handleLoading(LoadingState.Loading)
            when (val response = raftrCall { repository.getEventCheckedInUsers() }) {
                is RaftrResponse.Success -> stateChannel.send(CheckOutMembersState.Members(response.data.result))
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
                is RaftrResponse.Success -> stateChannel.send(CheckOutMembersState.MembersPage(response.data.result))
                else -> handleError(response)
            }
            loadingPage = false
        }
    }

    fun updateMembers(profile: Profile) {
        if (!selectedMembers.removeAll { it.pk == profile.pk }) selectedMembers.add(profile)
    }

    fun checkOutMembers() {
        if (selectedMembers.isEmpty()) return
        viewModelScope.launch {
            handleLoading(LoadingState.Loading)
            when (val response = raftrCall { repository.checkOutMembers(selectedMembers) }) {
                is RaftrResponse.Success -> {
                    selectedMembers.clear()
                    stateChannel.send(CheckOutMembersState.MembersCheckOutSuccess(response.data))
                    getCheckOutPendingMembers()
                }
                else -> handleError(response)
            }
            handleLoading(LoadingState.OnIdle)
        }
    }
}
