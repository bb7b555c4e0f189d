/*
 * init must run before any action, because room is lateinit and every action reads its pk. Each
 * action goes through act, which runs the call and, on success, fetches the chat room again. The
 * fetched room replaces the stored one and is posted to the LiveData. A failed action or a failed
 * reload goes to handleError and posts nothing.
 */
package com.dorralia.raftr.joinRaftChannel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.base.LoadingState
import com.dorralia.raftr.common.RaftrResponse
import com.dorralia.raftr.common.extensions.raftrCall
import com.dorralia.raftr.repository.chatroom.ChatRoomRepository
import kotlinx.coroutines.launch
import retrofit2.Response

/** Joins a raft channel (public), asks to join it (private) or withdraws the request. */
class JoinRaftChannelViewModel(private val repository: ChatRoomRepository) : BaseViewModel() {

    private lateinit var room: Room

    private val _joinRaftChannelLiveData = MutableLiveData<JoinRaftChannelStates>()
    val joinRaftChannelLiveData: LiveData<JoinRaftChannelStates> = _joinRaftChannelLiveData

    fun init(room: Room) {
        this.room = room
    }

    fun joinChannel() = act { repository.joinChannel(room.pk.toString()) }

    fun joinPrivateChannel() = act { repository.joinPrivateChannel(room.pk.toString()) }

    /**
     * A missing requestId still sends the request, with an empty string as the id.
     */
    fun cancelRequest() = act { repository.cancelJoinRequest(room.requestId.orEmpty()) }

    /** Runs the action, then reloads the channel so the screen shows its new state. */
    private fun <T> act(call: suspend () -> Response<T>) {
        viewModelScope.launch {
            handleLoading(LoadingState.Loading)
            when (val response = raftrCall(call)) {
                is RaftrResponse.Success, is RaftrResponse.EmptySuccess -> {
                    // The posted room always comes from this second request, never from the
                    // action's own response.
                    val updated = raftrCall { repository.getChatRoom(room.pk.toString()) }
                    if (updated is RaftrResponse.Success) {
                        room = updated.data
                        _joinRaftChannelLiveData.value = JoinRaftChannelStates.OnRefreshChannel(updated.data)
                    } else handleError(updated)
                }
                else -> handleError(response)
            }
            // Loading ends on every path, including after a failed reload.
            handleLoading(LoadingState.OnIdle)
        }
    }
}
