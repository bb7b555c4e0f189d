/*
 * Loads and pages the "your rafts" stream and chat lists, runs join and room actions, and
 * publishes each success as a YourRaftsState on one LiveData, sending failures to handleError.
 * Each paged list keeps the number of its next page. A fetch call resets it to 1 and the next-page
 * call reuses it. A success stores page + 1 and publishes the first-page state when the requested
 * page was 1, otherwise the next-page state. Room actions reload the chat list from page 1 when
 * they succeed. Joins and room actions bracket the request with Loading and OnIdle.
 */
package com.dorralia.raftr.yourRafts

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.dorralia.raftr.api.RaftrApiService
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.api.entities.body.MuteAllNotificationsData
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.base.LoadingState
import com.dorralia.raftr.channel.ui.rxResponse
import com.dorralia.raftr.common.RaftrResponse
import com.dorralia.raftr.common.extensions.raftrCall
import com.dorralia.raftr.repository.chatRooms.ChatRoomsRepository
import com.dorralia.raftr.repository.chatroom.ChatRoomRepository
import com.dorralia.raftr.repository.messages.MessagesRepository
import com.dorralia.raftr.repository.stream.StreamRepository
import com.dorralia.raftr.views.HomeFilterByBottomSheetFragment.ChatFilterType
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import retrofit2.Response

/**
 * The two tabs of "your rafts": the update stream of the user's rafts with suggestions to join
 * more, and the chat list (the joined raft channels, or the chat updates of the chosen filter).
 */
class YourRaftsViewModel(private val streamRepository: StreamRepository) : BaseViewModel(), KoinComponent {

    /**
     * Resolved lazily from Koin through KoinComponent, while streamRepository comes in through the
     * constructor.
     */
    private val chatRoomsRepository: ChatRoomsRepository by inject()
    private val chatRoomRepository: ChatRoomRepository by inject()
    private val messagesRepository: MessagesRepository by inject()

    /**
     * Starts as Idle, so an observer receives a value as soon as it subscribes.
     */
    private val _yourRaftsState = MutableLiveData<YourRaftsState>(YourRaftsState.Idle)
    val yourRaftsState: LiveData<YourRaftsState> = _yourRaftsState

    /** The chat filter (a HomeFilterByBottomSheetFragment.ChatFilterType id). */
    private var chatFilter = ChatFilterType.ALL_CHAT_UPDATES.id
    val filter: Int
        get() = chatFilter

    /**
     * Next page to request for each list; it advances only on success, so after a failure the next
     * call asks for the same page again.
     */
    private var streamPage = 1
    private var chatPage = 1
    /**
     * Community of the last fetchContent, reused by fetchNextPage; it is 0 until fetchContent
     * runs.
     */
    private var communityPk = 0

    /**
     * Only stores the filter; the list follows it on the next fetchContent or fetchNextPage.
     */
    fun setFilter(filter: Int) {
        chatFilter = filter
    }

    fun fetchStream() {
        streamPage = 1
        loadStream()
    }

    fun fetchStreamNextPage() = loadStream()

    private fun loadStream() {
        // The page is captured before launching. Example: streamPage 1 loads OnYourRaftsAllFetched
        // and sets it to 2; the next call loads page 2 as OnYourRaftsAllNextPageFetched and sets
        // it to 3.
        val page = streamPage
        viewModelScope.launch {
            when (val response = raftrCall { streamRepository.getStream(page, PAGE_SIZE) }) {
                is RaftrResponse.Success -> {
                    // The server has another page when its links carry a next link.
                    val hasNext = response.data.links.next != null
                    streamPage = page + 1
                    _yourRaftsState.value = if (page == 1) YourRaftsState.OnYourRaftsAllFetched(response.data.result, hasNext)
                    else YourRaftsState.OnYourRaftsAllNextPageFetched(response.data.result, hasNext)
                }
                else -> handleError(response)
            }
        }
    }

    /** Rafts of the community that the user is not in yet. */
    fun fetchDiscovery() {
        viewModelScope.launch {
            // Loads one page of DISCOVERY_SIZE suggestions. A failed response publishes nothing
            // and does not reach handleError.
            val response = raftrCall {
                rxResponse {
                    RaftrApiService.getInstance().searchRafts(null, 1, DISCOVERY_SIZE, null, null, null, null, null, null, true, true)
                }
            }
            if (response is RaftrResponse.Success) _yourRaftsState.value = YourRaftsState.OnDiscoveryFetched(response.data.result)
        }
    }

    fun joinRaft(raftPk: Int) {
        viewModelScope.launch {
            // OnIdle is set after the call whatever the result, because the when handles both
            // branches before reaching it.
            handleLoading(LoadingState.Loading)
            when (val response = raftrCall { rxResponse { RaftrApiService.getInstance().joinRaft(raftPk.toString()) } }) {
                is RaftrResponse.Success -> _yourRaftsState.value = YourRaftsState.OnJoinRaft(response.data)
                else -> handleError(response)
            }
            handleLoading(LoadingState.OnIdle)
        }
    }

    fun requestToJoinRaft(raftPk: Int, message: String, adapterPosition: Int) {
        viewModelScope.launch {
            handleLoading(LoadingState.Loading)
            when (val response = raftrCall { rxResponse { RaftrApiService.getInstance().requestJoinRaft(raftPk.toString(), message) } }) {
                is RaftrResponse.Success -> _yourRaftsState.value = YourRaftsState.OnRequestToJoinRaft(response.data, adapterPosition)
                else -> handleError(response)
            }
            handleLoading(LoadingState.OnIdle)
        }
    }

    fun fetchContent(communityPk: Int) {
        this.communityPk = communityPk
        chatPage = 1
        loadChat()
    }

    fun fetchNextPage() = loadChat()

    private fun loadChat() {
        val page = chatPage
        // The filter is read before launching, so the branch and the request both use the filter
        // in force at call time.
        val selectedFilter = filter
        viewModelScope.launch {
            // The RAFT_CHANNELS filter loads the joined chat rooms and publishes chat states. Any
            // other filter id goes to getChatUpdates unchanged and publishes wildcard states. Both
            // branches share chatPage.
            if (selectedFilter == ChatFilterType.RAFT_CHANNELS.id) {
                when (val response = raftrCall { chatRoomsRepository.getMyChatRooms(communityPk, page, PAGE_SIZE) }) {
                    is RaftrResponse.Success -> {
                        val hasNext = response.data.links.next != null
                        chatPage = page + 1
                        _yourRaftsState.value = if (page == 1) YourRaftsState.OnYourRaftsChatFetched(response.data.result, hasNext)
                        else YourRaftsState.OnYourRaftsChatNextPageFetched(response.data.result, hasNext)
                    }
                    else -> handleError(response)
                }
            } else {
                when (val response = raftrCall { streamRepository.getChatUpdates(communityPk, selectedFilter, page, PAGE_SIZE) }) {
                    is RaftrResponse.Success -> {
                        val hasNext = response.data.links.next != null
                        chatPage = page + 1
                        _yourRaftsState.value = if (page == 1) YourRaftsState.OnYourRaftsWildcardFetched(response.data.result, hasNext)
                        else YourRaftsState.OnYourRaftsWildcardNextPageFetched(response.data.result, hasNext)
                    }
                    else -> handleError(response)
                }
            }
        }
    }

    /**
     * The community pk arrives as a string; onRoom converts it with toInt, which throws on
     * anything that is not a decimal integer.
     */
    fun leaveRoom(room: Room, communityPk: String) =
        onRoom(communityPk) { chatRoomRepository.leaveChatRoom(room.pk.toString()) }

    fun markRoomAsRead(room: Room, communityPk: String) =
        onRoom(communityPk) { messagesRepository.markRoomViewed(room.pk.toString()) }

    fun muteRoom(room: Room, mutedUntil: String, communityPk: String) =
        onRoom(communityPk) { chatRoomRepository.muteChatRoom(room.pk.toString(), MuteAllNotificationsData(mutedUntil)) }

    fun unMuteRoom(room: Room, communityPk: String) =
        onRoom(communityPk) { chatRoomRepository.unMuteChatRoom(room.pk.toString()) }

    /** Runs an action on a room, then reloads the chat list of the community. */
    private fun <T> onRoom(communityPk: String, call: suspend () -> Response<T>) {
        viewModelScope.launch {
            handleLoading(LoadingState.Loading)
            // EmptySuccess counts as done too. fetchContent starts its own coroutine, so OnIdle
            // follows right after the reload starts, not after it finishes.
            when (val response = raftrCall(call)) {
                is RaftrResponse.Success, is RaftrResponse.EmptySuccess -> fetchContent(communityPk.toInt())
                else -> handleError(response)
            }
            handleLoading(LoadingState.OnIdle)
        }
    }

    private companion object {
        /**
         * PAGE_SIZE is used for the stream, the chat rooms and the chat updates alike.
         */
        const val PAGE_SIZE = 20
        const val DISCOVERY_SIZE = 5
    }
}
