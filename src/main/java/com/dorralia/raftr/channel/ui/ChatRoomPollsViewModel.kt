/*
 * Loads a channel's polls page by page and publishes them through raftChannelState, so the screen
 * can tell a first page (replace the list) from a later one (append). Voting and removing a vote
 * both go through changeVote, which on success fetches the poll message again and publishes it so
 * the counts update. room must be assigned before any load or vote, because load reads room.pk.
 * Following and unfollowing report only failures; a success publishes nothing.
 */
package com.dorralia.raftr.channel.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.dorralia.raftr.activities.MessageDetail
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.base.LoadingState
import com.dorralia.raftr.common.RaftrResponse
import com.dorralia.raftr.common.extensions.raftrCall
import com.dorralia.raftr.repository.messages.MessagesRepository
import com.dorralia.raftr.repository.user.UserRepository
import kotlinx.coroutines.launch
import okhttp3.ResponseBody
import retrofit2.Response

/** The polls sent in a channel, with voting; a voted poll is fetched again to show the counts. */
class ChatRoomPollsViewModel(
    private val repository: MessagesRepository,
    private val userRepository: UserRepository
) : BaseViewModel() {

    /**
     * Must be set before getChatRoomPolls or a vote; reading it unset throws
     * UninitializedPropertyAccessException.
     */
    lateinit var room: Room

    /**
     * Starts at OnIdle so a newly attached observer does not act on a stale poll state.
     */
    private val _raftChannelState = MutableLiveData<ChatRoomPollsState>(ChatRoomPollsState.OnIdle)
    val raftChannelState: LiveData<ChatRoomPollsState> = _raftChannelState

    /**
     * LiveData hands its last value to every observer that attaches again, so the screen resets to
     * OnIdle after handling a state to avoid handling it twice.
     */
    fun setIdle() {
        _raftChannelState.value = ChatRoomPollsState.OnIdle
    }

    fun getChatRoomPolls() = load(1)

    fun getChatRoomPollsNextPage(page: Int) = load(page)

    /**
     * Page 1 publishes OnPollsReceived, and any other page publishes OnPollsNextPageReceived. For
     * example, page 3 with links.next null gives OnPollsNextPageReceived(result, false), which
     * tells the screen to stop paging.
     */
    private fun load(page: Int) {
        viewModelScope.launch {
            handleLoading(LoadingState.Loading)
            when (val response = raftrCall { repository.getChatRoomPolls(room.pk.toString(), page, PAGE_SIZE) }) {
                is RaftrResponse.Success -> {
                    val hasMore = response.data.links.next != null
                    _raftChannelState.value = if (page == 1) ChatRoomPollsState.OnPollsReceived(response.data.result, hasMore)
                    else ChatRoomPollsState.OnPollsNextPageReceived(response.data.result, hasMore)
                }
                else -> handleError(response)
            }
            // Runs after both the success and the error branch, so the spinner never stays on.
            handleLoading(LoadingState.OnIdle)
        }
    }

    fun voteOnPoll(message: MessageDetail, optionId: String) = changeVote(message) { repository.votePollOption(optionId) }

    fun removeMyVote(message: MessageDetail, optionId: String) = changeVote(message) { repository.removePollVote(optionId) }

    /**
     * A 204 (EmptySuccess) counts as a successful vote. The refreshed message is published only
     * when the second call succeeds with non-null data; otherwise nothing is emitted. No loading
     * state is shown for votes.
     */
    private fun changeVote(message: MessageDetail, call: suspend () -> Response<ResponseBody>) {
        viewModelScope.launch {
            when (val response = raftrCall(call)) {
                is RaftrResponse.Success, is RaftrResponse.EmptySuccess -> {
                    val updated = raftrCall { repository.getChatMessage(message.pk.toString()) }
                    if (updated is RaftrResponse.Success) {
                        updated.data?.let { _raftChannelState.value = ChatRoomPollsState.OnPollOptionVoted(it) }
                    }
                }
                else -> handleError(response)
            }
        }
    }

    /**
     * Only a non-Success result is handled; a success changes no state here.
     */
    fun followUser(profile: Profile) {
        viewModelScope.launch {
            val response = raftrCall { userRepository.followUser(profile.pk.toString()) }
            if (response !is RaftrResponse.Success) handleError(response)
        }
    }

    /**
     * Same as followUser: only failures reach handleError.
     */
    fun unfollowUser(profile: Profile) {
        viewModelScope.launch {
            val response = raftrCall { userRepository.unFollowUser(profile.pk.toString()) }
            if (response !is RaftrResponse.Success) handleError(response)
        }
    }

    private companion object {
        /**
         * Polls per page for both the first page and later pages.
         */
        const val PAGE_SIZE = 10
    }
}
