/*
 * Keeps the current raft and its default room for the front page, info and settings screens. It
 * runs their requests through request, which wraps each call in Loading and OnIdle and passes
 * Success or EmptySuccess data to a handler. Each handler emits a RaftState on one shared flow.
 * Methods needing the raft read currentRaft and do nothing while it is null. Methods needing a
 * room read room, which must be assigned before they run or the lateinit access throws.
 * updateRaftTopic replaces currentRaft with the server's copy.
 */
package com.dorralia.raftr.raftfrontpage

import androidx.lifecycle.viewModelScope
import com.dorralia.raftr.api.RaftrApiService
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.api.entities.Topic
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.base.LoadingState
import com.dorralia.raftr.channel.ui.rxResponse
import com.dorralia.raftr.common.RaftrResponse
import com.dorralia.raftr.common.extensions.raftrCall
import com.dorralia.raftr.rafttopics.RaftTopicsRepository
import com.dorralia.raftr.repository.chatRooms.ChatRoomsRepository
import com.dorralia.raftr.repository.messages.MessagesRepository
import com.dorralia.raftr.repository.raft.RaftRepository
import com.dorralia.raftr.utils.StatusChoices
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import retrofit2.Response

/** The raft shown by the front page and its info and settings screens, shared through the activity. */
class RaftFrontPageViewModel(
    private val messagesRepository: MessagesRepository,
    private val chatRoomsRepository: ChatRoomsRepository,
    private val raftRepository: RaftRepository,
    private val raftTopicsRepository: RaftTopicsRepository
) : BaseViewModel() {

    /**
     * The JvmName accessors avoid a JVM signature clash with the explicit getCurrentRaft and
     * setCurrentRaft below.
     */
    var currentRaft: Raft? = null
        @JvmName("currentRaftValue") get
        @JvmName("assignCurrentRaft") set

    fun getCurrentRaft(): Raft? = currentRaft

    fun setCurrentRaft(raft: Raft?) {
        currentRaft = raft
    }

    /** The raft's default chat room, whose sections the info page shows. */
    lateinit var room: Room

    /** Every screen that shares this view model (front page, info, settings) sees each state. */
    private val raftStates = MutableSharedFlow<RaftState>(extraBufferCapacity = 16)
    /**
     * The JvmName getter avoids clashing with getRaftFlow. With no replay, a screen that starts
     * collecting later misses earlier states. The 16 extra slots let emit return without waiting
     * until 16 states are pending for a slow collector.
     */
    val raftFlow: Flow<RaftState> = raftStates
        @JvmName("raftFlowData") get

    fun getRaftFlow(): Flow<RaftState> = raftFlow

    /**
     * Success passes its data and EmptySuccess passes null, so every onSuccess must accept null.
     * Any other response goes to handleError. onSuccess, and its emit, finish before OnIdle is
     * set.
     */
    private fun <T> request(call: suspend () -> Response<T>, onSuccess: suspend (T?) -> Unit) {
        viewModelScope.launch {
            handleLoading(LoadingState.Loading)
            when (val response = raftrCall(call)) {
                is RaftrResponse.Success -> onSuccess(response.data)
                is RaftrResponse.EmptySuccess -> onSuccess(null)
                else -> handleError(response)
            }
            handleLoading(LoadingState.OnIdle)
        }
    }

    /** The raft's channels that the user leads (they must be handed over before leaving). */
    fun getUserLeaderRoomsForRaft() {
        // Without a current raft no request is made. One request is sent and only the rooms it
        // returns are filtered for the LEADER rank.
        val raftPk = currentRaft?.pk ?: return
        request({ chatRoomsRepository.getRaftChatRooms(raftPk, 1, LEADER_ROOMS_LIMIT) }) {
            val rooms = it?.result?.filter { room -> room.myRank == StatusChoices.LEADER } ?: emptyList()
            raftStates.emit(RaftState.OnLeaderRoomsReceived(rooms))
        }
    }

    fun getRaftPreferences(raftPk: String) = request({ raftRepository.getRaftPreferences(raftPk) }) {
        // An empty body still emits, as an empty list.
        raftStates.emit(RaftState.OnRaftPreferencesReceived(it ?: emptyList()))
    }

    fun getChannelPreferences(roomPk: String) = request({ chatRoomsRepository.getChannelPreferences(roomPk) }) {
        raftStates.emit(RaftState.OnChannelPreferencesReceived(it ?: emptyList()))
    }

    /**
     * room must be assigned first. A missing body or result emits an empty list rather than
     * nothing.
     */
    fun getRecentChatRoomMedia() = request({ messagesRepository.getChatRoomMedia(room.pk.toString(), 1, 4) }) {
        raftStates.emit(RaftState.OnRecentMediaReceived(it?.result ?: emptyList()))
    }

    /**
     * Emits only when a poll is returned. No poll means no state, so the screen keeps what it
     * showed.
     */
    fun getLastChatRoomPoll() = request({ messagesRepository.getChatRoomPolls(room.pk.toString(), 1, 1) }) {
        it?.result?.firstOrNull()?.let { poll -> raftStates.emit(RaftState.OnLastPollReceived(poll)) }
    }

    /**
     * As with polls, nothing is emitted when the result has no event.
     */
    fun getLastChatRoomEvent() = request({ messagesRepository.getChatRoomEvents(room.pk.toString(), 1, 1) }) {
        it?.result?.firstOrNull()?.let { event -> raftStates.emit(RaftState.OnLastEventReceived(event)) }
    }

    fun getRecentChatRoomFiles() = request({ messagesRepository.getChatRoomFiles(room.pk.toString(), 1, 2) }) {
        raftStates.emit(RaftState.OnRecentFilesReceived(it?.result ?: emptyList()))
    }

    /**
     * True only when the result holds at least one item. A null body or result gives false.
     */
    fun checkForBookmarks() = request({ messagesRepository.getChatRoomBookmarks(room.pk.toString(), 1, 1) }) {
        raftStates.emit(RaftState.OnBookmarksCheckReceived(!it?.result.isNullOrEmpty()))
    }

    fun deleteRaft() {
        val raftPk = currentRaft?.pk ?: return
        // The body is not read, so Success and EmptySuccess both emit OnRaftDeleted.
        request({ raftRepository.deleteRaft(raftPk.toString()) }) {
            raftStates.emit(RaftState.OnRaftDeleted)
        }
    }

    /**
     * An empty success emits nothing.
     */
    fun getShareShortUrl(url: String) = request({ rxResponse { RaftrApiService.getInstance().postShortUrl(url) } }) {
        it?.let { shortUrl -> raftStates.emit(RaftState.OnShareShortUrlSuccess(shortUrl)) }
    }

    fun updateRaftTopic(topic: Topic) {
        val raft = currentRaft ?: return
        // currentRaft is replaced before the state is emitted, so screens reading it on
        // OnRaftTopicUpdated see the new topic. An empty success leaves currentRaft unchanged.
        request({ raftTopicsRepository.updateRaftTopic(raft, topic.pk) }) {
            it?.let { updated ->
                currentRaft = updated
                raftStates.emit(RaftState.OnRaftTopicUpdated(updated))
            }
        }
    }

    private companion object {
        const val LEADER_ROOMS_LIMIT = 100
    }
}
