/*
 * Loads a raft's channels one page at a time and runs actions on single channels, reporting both
 * through LiveData. The paging state is reset whenever the raft is set or onDestroy runs, and
 * fetchChatRooms does nothing until a raft is set. The on-methods only relay options-sheet choices
 * as states. The action methods call the server, then fetch the room again and post it with the
 * list position it came from, so the adapter can replace that row.
 */
package com.dorralia.raftr.chatRooms.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.dorralia.raftr.api.RaftrApiService
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.api.entities.body.MuteAllNotificationsData
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.channel.ui.rxResponse
import com.dorralia.raftr.common.RaftrResponse
import com.dorralia.raftr.common.extensions.raftrCall
import com.dorralia.raftr.repository.chatRooms.ChatRoomsRepository
import com.dorralia.raftr.repository.chatroom.ChatRoomRepository
import com.dorralia.raftr.repository.messages.MessagesRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import retrofit2.Response
import com.dorralia.raftr.utils.isMuted

/**
 * The channels of a raft, a page per [fetchChatRooms] call, and the actions on one of them; after
 * an action the room is fetched again and handed back with its list position.
 */
class ChatRoomsViewModel(
    private val chatRoomsRepository: ChatRoomsRepository,
    private val chatRoomRepository: ChatRoomRepository,
    private val messagesRepository: MessagesRepository
) : BaseViewModel() {

    /** Setting the raft starts its list again from the first page. */
    var raft: Raft? = null
        set(value) {
            field = value
            // A page request still running for the previous raft is cancelled, so its rooms cannot
            // reach the new raft's list.
            fetchJob?.cancel()
            page = 1
            hasNextPage = true
        }

    private var page = 1
    private var hasNextPage = true
    private var fetchJob: Job? = null

    private val _chatRoomsState = MutableLiveData<ChatRoomsState>(ChatRoomsState.Idle)
    val chatRoomsState: LiveData<ChatRoomsState> = _chatRoomsState

    private val _chatRoomLoadingState = MutableLiveData<ChatRoomsLoadingState>()
    val chatRoomLoadingState: LiveData<ChatRoomsLoadingState> = _chatRoomLoadingState

    fun setIdle() {
        _chatRoomsState.value = ChatRoomsState.Idle
    }

    fun fetchChatRooms() {
        val raftPk = raft?.pk ?: return
        // A page is requested only while more pages exist and no request is running, so repeated
        // scroll triggers collapse into one request.
        if (!hasNextPage || fetchJob?.isActive == true) return
        fetchJob = viewModelScope.launch {
            // The page is captured at start, so the result is counted against the page that was
            // actually requested.
            val requested = page
            // The shimmer covers only the first page; later pages load without it.
            if (requested == 1) _chatRoomLoadingState.value = ChatRoomsLoadingState.ShowShimmer
            val response = raftrCall { chatRoomsRepository.getRaftChatRooms(raftPk, requested, PAGE_SIZE) }
            // A job cancelled by a raft change or by onDestroy drops its result here.
            if (!isActive) return@launch
            when (response) {
                is RaftrResponse.Success -> {
                    val rooms = response.data.result
                    hasNextPage = response.data.links.next != null
                    page = requested + 1
                    // Only an empty first page becomes the empty state. An empty later page still
                    // goes out as fetched, for example page 3 with no rooms and hasNextPage false.
                    _chatRoomsState.value = if (requested == 1 && rooms.isEmpty()) ChatRoomsState.OnChatRoomsEmpty
                    else ChatRoomsState.OnChatRoomsFetched(rooms, requested, hasNextPage)
                }
                else -> handleError(response)
            }
            // This step is also reached on an error response, so a failed first page still hides
            // the shimmer.
            if (requested == 1) _chatRoomLoadingState.value = ChatRoomsLoadingState.HideShimmer
        }
    }

    fun onOpenChannelInfo(room: Room) {
        _chatRoomsState.value = ChatRoomsState.OnOpenChannelInfo(room)
    }

    fun onMuteRoomClick(room: Room, adapterPosition: Int) {
        // The same mute option leads to unmute for a muted room and to mute otherwise.
        _chatRoomsState.value = if (room.isMuted) ChatRoomsState.OnUnMuteRoom(room, adapterPosition)
        else ChatRoomsState.OnMuteRoomClick(room, adapterPosition)
    }

    fun onOpenNotificationsSettings() {
        _chatRoomsState.value = ChatRoomsState.OnOpenNotificationsSettings
    }

    fun onMarkRoomAsRead(room: Room, adapterPosition: Int) {
        _chatRoomsState.value = ChatRoomsState.OnMarkRoomAsRead(room, adapterPosition)
    }

    fun onLeaveRoom(room: Room, adapterPosition: Int) {
        _chatRoomsState.value = ChatRoomsState.OnLeaveRoom(room, adapterPosition)
    }

    fun joinPublicRoom(room: Room, adapterPosition: Int) =
        act(room, adapterPosition) { messagesRepository.joinChannel(room.pk.toString()) }

    fun requestJoinPrivateRoom(room: Room, adapterPosition: Int) =
        act(room, adapterPosition) { rxResponse { RaftrApiService.getInstance().joinPrivateChannel(room.pk.toString()) } }

    fun cancelRequestJoinPrivateRoom(room: Room, adapterPosition: Int) =
        act(room, adapterPosition) { rxResponse { RaftrApiService.getInstance().cancelRequest(room.requestId) } }

    fun leaveRoom(room: Room, adapterPosition: Int) =
        act(room, adapterPosition) { chatRoomRepository.leaveChatRoom(room.pk.toString()) }

    fun muteRoom(room: Room, muteUntil: String? = null, adapterPosition: Int) =
        act(room, adapterPosition) { chatRoomRepository.muteChatRoom(room.pk.toString(), MuteAllNotificationsData(muteUntil)) }

    fun unMuteChannel(room: Room, adapterPosition: Int) =
        act(room, adapterPosition) { chatRoomRepository.unMuteChatRoom(room.pk.toString()) }

    fun markRoomAsRead(room: Room, adapterPosition: Int) =
        act(room, adapterPosition) { messagesRepository.markRoomViewed(room.pk.toString()) }

    /** Runs an action on a room under the progress overlay, then hands back the room as it is now. */
    private fun <T> act(room: Room, adapterPosition: Int, call: suspend () -> Response<T>) {
        viewModelScope.launch {
            _chatRoomLoadingState.value = ChatRoomsLoadingState.ShowProgress
            // Both a success with a body and an empty success count; any other response is
            // reported, and no room is fetched.
            when (val response = raftrCall(call)) {
                is RaftrResponse.Success, is RaftrResponse.EmptySuccess -> {
                    // The row is refreshed from a second call rather than from the action's reply.
                    // If that fetch fails, nothing is posted and the row keeps its old data.
                    val updated = raftrCall { messagesRepository.getChatRoom(room.pk.toString()) }
                    if (updated is RaftrResponse.Success) {
                        _chatRoomsState.value = ChatRoomsState.OnFetchUpdatedRoom(updated.data, adapterPosition)
                    }
                }
                else -> handleError(response)
            }
            // The progress overlay is hidden after either outcome of the action.
            _chatRoomLoadingState.value = ChatRoomsLoadingState.HideProgress
        }
    }

    /** The list screen is gone: the next one starts from the first page. */
    fun onDestroy() {
        fetchJob?.cancel()
        page = 1
        hasNextPage = true
        // The state is set back to Idle because LiveData replays its last value to a new observer,
        // which would otherwise receive a stale page or action.
        _chatRoomsState.value = ChatRoomsState.Idle
    }

    private companion object {
        const val PAGE_SIZE = 20
    }
}
