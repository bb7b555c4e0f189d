/*
 * Loads the voters of a chosen poll option page by page and sends each page to the screen through
 * a channel read as a flow. getUsersForOption cancels any running load and requests the current
 * page without resetting it, so callers reset pagination first when switching options.
 * loadNextUsersPage asks for the next page unless a load is running or the last reply had no next
 * link. The first page and later pages go out as different states, so the screen can replace or
 * append.
 */
package com.dorralia.raftr.chat.polls

import androidx.lifecycle.viewModelScope
import com.dorralia.raftr.api.entities.Poll
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.base.LoadingState
import com.dorralia.raftr.common.RaftrResponse
import com.dorralia.raftr.common.extensions.raftrCall
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Pages the voters of one option of a chat poll. */
class ChatPollVotesViewModel(private val repository: ChatPollVotesRepository) : BaseViewModel() {

    /**
     * This is a rendezvous channel: each send suspends until the screen collects, and
     * receiveAsFlow hands each state to one collector only.
     */
    private val stateChannel = Channel<ChatPollVotesState>()
    val pollVotesFlow = stateChannel.receiveAsFlow()

    private var poll: Poll? = null
    private var option: String? = null
    private var page = 1
    private var hasMore = true
    private var loading = false
    private var loadJob: Job? = null

    fun setPoll(poll: Poll) {
        this.poll = poll
    }

    fun resetUsersPagination() {
        page = 1
        hasMore = true
    }

    fun setIdle() {
        handleLoading(LoadingState.OnIdle)
        viewModelScope.launch { stateChannel.send(ChatPollVotesState.OnIdle) }
    }

    fun getUsersForOption(option: String) {
        loadJob?.cancel()
        this.option = option
        loadPage()
    }

    fun loadNextUsersPage() {
        if (hasMore && !loading) loadPage()
    }

    private fun loadPage() {
        val optionId = option ?: return
        val requestedPage = page
        loading = true
        loadJob = viewModelScope.launch {
            handleLoading(LoadingState.Loading)
            val response = raftrCall { repository.getOptionVoters(optionId, requestedPage, LIMIT) }
            if (!isActive) return@launch
            when (response) {
                is RaftrResponse.Success -> {
                    // The page advances only on success, so after a failure the same page is asked
                    // for again.
                    hasMore = response.data.links.next != null
                    page = requestedPage + 1
                    val users = response.data.result
                    stateChannel.send(
                        if (requestedPage == 1) ChatPollVotesState.OnFirstUserPageReceived(users)
                        else ChatPollVotesState.OnUsersPageReceived(users)
                    )
                }
                else -> {
                    handleError(response)
                    handleLoading(LoadingState.OnIdle)
                }
            }
            loading = false
        }
    }

    companion object {
        private const val LIMIT = 20
    }
}
