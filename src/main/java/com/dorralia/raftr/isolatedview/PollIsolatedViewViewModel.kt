/*
 * Each public action launches one repository request through launchRequest. That helper sets
 * loading around the call and, on success, sends exactly one PollViewState into a channel that the
 * screen collects as a flow; failures go to handleError and send nothing. The options awaiting
 * approval are cached here. fetchPendingOptions replaces the cache, and approving or deleting an
 * option drops it from the cache locally without fetching again.
 */
package com.dorralia.raftr.isolatedview

import androidx.lifecycle.viewModelScope
import com.dorralia.raftr.api.entities.PollOptionRest
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.base.LoadingState
import com.dorralia.raftr.common.RaftrResponse
import com.dorralia.raftr.common.extensions.raftrCall
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import retrofit2.Response

/** Votes on a poll post and, for its author, reviews the custom options waiting for approval. */
class PollIsolatedViewViewModel(private val repository: IsolatedViewRepository) : BaseViewModel() {

    /** Holds the poll screen's one-shot states. */
    class PollStateHolder {
        /**
         * A rendezvous channel, so each send suspends the launching coroutine until a collector
         * takes the value; with no collector it waits until viewModelScope is cancelled.
         */
        internal val channel = Channel<PollViewState>()
        /**
         * With receiveAsFlow, each value goes to only one collector.
         */
        val pollIsolatedViewState: Flow<PollViewState> = channel.receiveAsFlow()
    }

    val pshInteractor = PollStateHolder()

    lateinit var post: Post

    private var pendingOptions: List<PollOptionRest> = emptyList()

    fun getPendingOptions(): List<PollOptionRest> = pendingOptions

    fun clearPendingOptions() {
        pendingOptions = emptyList()
    }

    fun fetchPendingOptions(pollId: Int) = launchRequest({ repository.getPollOptionsToApprove(pollId) }) {
        // A null body (204) or a null result empties the cache instead of keeping the previous
        // list.
        pendingOptions = it?.result ?: emptyList()
        PollViewState.OnNotApprovedOptionsReceived(pendingOptions)
    }

    fun approvePollOption(optionId: Int) = launchRequest({ repository.approvePollOption(optionId) }) {
        // The Int id is widened to Long before comparing with pk, e.g. optionId 7 removes the
        // option whose pk is 7L; an unknown id leaves the list unchanged.
        pendingOptions = pendingOptions.filter { option -> option.pk != optionId.toLong() }
        PollViewState.PollOptionApproved
    }

    fun deletePollOption(optionId: Int) = launchRequest({ repository.deletePollOption(optionId) }) {
        pendingOptions = pendingOptions.filter { option -> option.pk != optionId.toLong() }
        PollViewState.PollOptionDeleted
    }

    fun voteOption(optionId: Int) = launchRequest({ repository.votePollOption(optionId) }) { PollViewState.PollVoteSent }

    fun removePollVote(optionId: Int) = launchRequest({ repository.removePollVote(optionId) }) { PollViewState.PollVoteRemoved }

    /** Runs [request]; on success sends the state [onSuccess] makes of the body (null for 204). */
    private fun <T> launchRequest(request: suspend () -> Response<T>, onSuccess: (T?) -> PollViewState) {
        viewModelScope.launch {
            handleLoading(LoadingState.Loading)
            when (val response = raftrCall(request)) {
                is RaftrResponse.Success -> pshInteractor.channel.send(onSuccess(response.data))
                is RaftrResponse.EmptySuccess -> pshInteractor.channel.send(onSuccess(null))
                else -> handleError(response)
            }
            // Reached after both success and failure, but after a success only once the state has
            // been received.
            handleLoading(LoadingState.OnIdle)
        }
    }
}
