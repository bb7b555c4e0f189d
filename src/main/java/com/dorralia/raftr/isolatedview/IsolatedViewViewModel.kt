/*
 * Loads one post through the repository and, when the post belongs to a raft, loads that raft
 * before publishing the post; it can also load a community. Every request goes through
 * safeRequest, which turns a retrofit Response or a thrown exception into a RaftrResponse. Only
 * Success results produce an IsolatedViewState, sent into a channel that the screen reads as
 * isolatedViewFlow. Loading state is set back to idle through handleLoading from BaseViewModel
 * once each path finishes.
 */
package com.dorralia.raftr.isolatedview

import androidx.lifecycle.viewModelScope
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.base.LoadingState
import com.dorralia.raftr.common.RaftrResponse
import com.dorralia.raftr.utils.NetworkUtils
import kotlin.io.readText
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import retrofit2.Response
import timber.log.Timber

class IsolatedViewViewModel(
    private val repository: IsolatedViewRepository
) : BaseViewModel() {

    /**
     * Created with no capacity, so send suspends the launching coroutine until a collector takes
     * the state; receiveAsFlow hands each state to one collector only.
     */
    private val isolatedViewChannel: Channel<IsolatedViewState> = Channel()
    val isolatedViewFlow: Flow<IsolatedViewState> get() = isolatedViewChannel.receiveAsFlow()

    /**
     * Assigned in getPost before any state is sent; fetchRaftDetail reads it, so it must only run
     * after that assignment.
     */
    lateinit var post: Post

    /**
     * Stays null for posts without a raft and when the raft request does not return Success.
     */
    var raft: Raft? = null

    fun getPost(postId: String) {
        viewModelScope.launch {
            // Only Success is handled; EmptySuccess, Error and Pair outcomes leave post unassigned
            // and send nothing.
            when (val response = safeRequest { repository.getPost(postId) }) {
                is RaftrResponse.Success -> {
                    post = response.data
                    // A post inside a raft is only published once the raft details are loaded
                    post.raft?.let {
                        // For a raft post, OnPostReceived is sent from fetchRaftDetail, so it is
                        // only emitted if the raft request also succeeds.
                        fetchRaftDetail(it.pk)
                    } ?: run {
                        isolatedViewChannel.send(
                            IsolatedViewState.OnPostReceived(post)
                        )
                        handleLoading(LoadingState.OnIdle)
                    }
                }
                else -> {}
            }
        }
    }

    fun fetchCommunityDetail(communityId: Int) {
        viewModelScope.launch {
            when(val response = safeRequest { repository.getCommunity(communityId) }){
                is RaftrResponse.Success -> {
                    val community = response.data
                    isolatedViewChannel.send(
                        IsolatedViewState.OnCommunityReceived(community)
                    )
                }
                else -> {}
            }

            // Runs after either branch, so loading is cleared whether or not the community
            // arrived.
            handleLoading(LoadingState.OnIdle)
        }
    }

    private fun fetchRaftDetail(raftId: Int) {
        viewModelScope.launch {
            handleLoading(LoadingState.Loading)

            when (val response = safeRequest { repository.fetchRaft(raftId) }) {
                is RaftrResponse.Success -> {
                    raft = response.data
                    // Sent after raft is stored, so a collector handling this state can read raft.
                    isolatedViewChannel.send(IsolatedViewState.OnPostReceived(post))
                }
                else -> {}
            }

            handleLoading(LoadingState.OnIdle)
        }
    }

    // Maps a request outcome to a RaftrResponse; any exception is logged and reported as no connectivity
    private suspend fun <T> safeRequest(request: suspend () -> Response<T>): RaftrResponse<T> {
        return try {
            val response = request()
            // isSuccessful means a 2xx code; a 2xx with a null body becomes EmptySuccess only for
            // 204, so a 200 with no body becomes Error with code -999.
            if (response.isSuccessful) {
                val body = response.body()
                when {
                    body != null -> RaftrResponse.Success(body)
                    response.code() == 204 -> RaftrResponse.EmptySuccess
                    else -> RaftrResponse.Error("Invalid response!", -999)
                }
            } else {
                // The error body text is read as a character stream and classified together with
                // the HTTP code.
                val errorType = NetworkUtils.getErrorType(
                    response.code(),
                    response.errorBody()!!.charStream().readText()
                )
                RaftrResponse.Pair(errorType, response.code(), response.errorBody(), response.message())
            }
        } catch (e: Exception) {
            // Any exception from the request or from reading the error body is logged and turned
            // into Error with code 0.
            Timber.e(e)
            RaftrResponse.Error("No Internet", 0)
        }
    }

}
