/*
 * Loads a channel's files twenty per page and publishes each result as LiveData state. Page 1
 * yields OnFilesReceived, which replaces the list. Other pages yield the append state. Failures go
 * to handleError.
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

/** The files attached in a channel, a page at a time. */
class ChatRoomFilesViewModel(private val repository: MessagesRepository) : BaseViewModel() {

    /**
     * Public and set directly by the screen; it must be assigned before any load, or the lateinit
     * access throws.
     */
    lateinit var room: Room

    private val _raftChannelState = MutableLiveData<ChatRoomFilesState>(ChatRoomFilesState.OnIdle)
    val raftChannelState: LiveData<ChatRoomFilesState> = _raftChannelState

    /**
     * Lets the screen mark the last state as handled so a re-attached observer does not apply it
     * again.
     */
    fun setIdle() {
        _raftChannelState.value = ChatRoomFilesState.OnIdle
    }

    fun getChatRoomFiles() = load(1)

    /** The next page of files (the screen names it after the media screen's call). */
    fun getChatRoomMediaNextPage(page: Int) = load(page)

    private fun load(page: Int) {
        viewModelScope.launch {
            handleLoading(LoadingState.Loading)
            when (val response = raftrCall { repository.getChatRoomFiles(room.pk.toString(), page, PAGE_SIZE) }) {
                is RaftrResponse.Success -> {
                    val hasMore = response.data.links.next != null
                    // hasMore is true exactly when the response has a next link. For example,
                    // load(2) with a next link gives OnFilesNextPageReceived(items, true).
                    _raftChannelState.value = if (page == 1) ChatRoomFilesState.OnFilesReceived(response.data.result, hasMore)
                    else ChatRoomFilesState.OnFilesNextPageReceived(response.data.result, hasMore)
                }
                else -> handleError(response)
            }
            // Cleared after both success and error.
            handleLoading(LoadingState.OnIdle)
        }
    }

    private companion object {
        const val PAGE_SIZE = 20
    }
}
