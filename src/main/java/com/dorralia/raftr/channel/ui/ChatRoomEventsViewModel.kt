/*
 * Loads a channel's event messages ten per page and publishes each result as LiveData state.
 * setRoom must come before any load. Page 1 yields the state that replaces the list and other
 * pages yield the append state. Failures go to handleError.
 */
package com.dorralia.raftr.channel.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.base.LoadingState
import com.dorralia.raftr.common.RaftrResponse
import com.dorralia.raftr.common.extensions.raftrCall
import com.dorralia.raftr.repository.messages.MessagesRepository
import kotlinx.coroutines.launch

/** The event messages of a channel, a page at a time. */
class ChatRoomEventsViewModel(private val repository: MessagesRepository) : BaseViewModel() {

    /**
     * Unset until setRoom; loading before it throws UninitializedPropertyAccessException.
     */
    private lateinit var room: Room

    private val _raftChannelState = MutableLiveData<ChatRoomEventsState>(ChatRoomEventsState.OnIdle)
    val raftChannelState: LiveData<ChatRoomEventsState> = _raftChannelState

    fun setRoom(room: Room) {
        this.room = room
    }

    /**
     * LiveData hands its latest value to each new observer, so resetting to OnIdle keeps a handled
     * page from being applied again.
     */
    fun setIdle() {
        _raftChannelState.value = ChatRoomEventsState.OnIdle
    }

    fun getChatRoomEvents() = load(1)

    fun getChatRoomEventsPage(page: Int) = load(page)

    private fun load(page: Int) {
        viewModelScope.launch {
            handleLoading(LoadingState.Loading)
            // Both public loaders end here; for example, load(3) with no next link gives
            // OnEventsNextPageReceived(items, false).
            when (val response = raftrCall { repository.getChatRoomEvents(room.pk.toString(), page, PAGE_SIZE) }) {
                is RaftrResponse.Success -> {
                    // More pages exist exactly when the response has a next link.
                    val hasMore = response.data.links.next != null
                    _raftChannelState.value = if (page == 1) ChatRoomEventsState.OnEventsReceived(response.data.result, hasMore)
                    else ChatRoomEventsState.OnEventsNextPageReceived(response.data.result, hasMore)
                }
                else -> handleError(response)
            }
            // Runs after both success and error.
            handleLoading(LoadingState.OnIdle)
        }
    }

    private companion object {
        const val PAGE_SIZE = 10
    }
}
