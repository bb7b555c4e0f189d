/*
 * Loads a channel's media messages twenty per page and publishes each result as LiveData state.
 * setRoom must come first. Page 1 yields OnMediaReceived and other pages yield the next-page
 * state. Failures go to handleError.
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

/** The images and videos sent in a channel, a page at a time. */
class ChatRoomMediaViewModel(private val repository: MessagesRepository) : BaseViewModel() {

    /**
     * Unset until setRoom; loading before it throws UninitializedPropertyAccessException.
     */
    private lateinit var room: Room

    private val _raftChannelState = MutableLiveData<ChatRoomMediaState>(ChatRoomMediaState.OnIdle)
    val raftChannelState: LiveData<ChatRoomMediaState> = _raftChannelState

    fun setRoom(room: Room) {
        this.room = room
    }

    /**
     * Marks the last state as handled, since LiveData replays its latest value to new observers.
     */
    fun setIdle() {
        _raftChannelState.value = ChatRoomMediaState.OnIdle
    }

    fun getChatRoomMedia() = load(1)

    fun getChatRoomMediaNextPage(page: Int) = load(page)

    private fun load(page: Int) {
        viewModelScope.launch {
            handleLoading(LoadingState.Loading)
            when (val response = raftrCall { repository.getChatRoomMedia(room.pk.toString(), page, PAGE_SIZE) }) {
                is RaftrResponse.Success -> {
                    // More pages exist exactly when the response has a next link; load(1) without
                    // one gives OnMediaReceived(result, false).
                    val hasMore = response.data.links.next != null
                    _raftChannelState.value = if (page == 1) ChatRoomMediaState.OnMediaReceived(response.data.result, hasMore)
                    else ChatRoomMediaState.OnMediaNextPageReceived(response.data.result, hasMore)
                }
                else -> handleError(response)
            }
            // Runs after both success and error.
            handleLoading(LoadingState.OnIdle)
        }
    }

    private companion object {
        const val PAGE_SIZE = 20
    }
}
