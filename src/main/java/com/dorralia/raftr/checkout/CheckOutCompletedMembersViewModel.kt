package com.dorralia.raftr.checkout

import androidx.lifecycle.viewModelScope
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.base.LoadingState
import com.dorralia.raftr.common.RaftrResponse
import com.dorralia.raftr.common.extensions.raftrCall
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

/** The event's checked-out members, page by page. */
class CheckOutCompletedMembersViewModel(private val repository: CheckOutMembersRepository) : BaseViewModel() {

    private val stateChannel = Channel<CheckOutMembersState>()
    val state: Flow<CheckOutMembersState> = stateChannel.receiveAsFlow()

    private var loadingPage = false

    var post: Post
        get() = repository.post
        set(value) {
            repository.post = value
            repository.searchQuery = null
        }

    /** Reloads the first page; without a query the current search is kept. */
    fun getCheckedOutMembers(query: String? = repository.searchQuery) {
        repository.searchQuery = query
        viewModelScope.launch {
            handleLoading(LoadingState.Loading)
            when (val response = raftrCall { repository.getEventCheckedOutUsers() }) {
                is RaftrResponse.Success -> stateChannel.send(CheckOutMembersState.Members(response.data.result))
                else -> handleError(response)
            }
            handleLoading(LoadingState.OnIdle)
        }
    }

    fun loadNextPage() {
        if (loadingPage || !repository.hasMoreCheckedOut) return
        loadingPage = true
        viewModelScope.launch {
            when (val response = raftrCall { repository.getEventCheckedOutUsersPage() }) {
                is RaftrResponse.Success -> stateChannel.send(CheckOutMembersState.MembersPage(response.data.result))
                else -> handleError(response)
            }
            loadingPage = false
        }
    }
}
