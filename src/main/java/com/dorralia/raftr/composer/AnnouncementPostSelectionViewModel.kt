/*
 * Fetches a raft's posts one page at a time for the announcement post picker and sends each page
 * through a channel that the screen collects. The page number, hasMore and loading together keep
 * requests from overlapping or going past the last page. resetPage cancels the fetch in flight and
 * restarts the count, so a changed query begins again at page one.
 */
package com.dorralia.raftr.composer

import androidx.lifecycle.viewModelScope
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.base.LoadingState
import com.dorralia.raftr.common.RaftrResponse
import com.dorralia.raftr.common.extensions.raftrCall
import com.dorralia.raftr.repository.posts.PostsRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Pages through the posts of [selectedRaft] (filtered by [query]) to pick one for an announcement. */
class AnnouncementPostSelectionViewModel(private val postsRepository: PostsRepository) : BaseViewModel() {

    /**
     * Rendezvous channel: send suspends until the screen collects, and each page goes to one
     * collector.
     */
    private val stateChannel = Channel<AnnouncementPostSelectionState>()
    val state = stateChannel.receiveAsFlow()

    var selectedRaft: Raft? = null
    var selectedPost: Post? = null
    var query: String? = null
    private var page = 1
    private var hasMore = true
    private var loading = false
    private var fetchJob: Job? = null

    fun resetPage() {
        fetchJob?.cancel()
        loading = false
        page = 1
        hasMore = true
    }

    fun fetchPosts() {
        val raft = selectedRaft ?: return
        // loading blocks a second call while one runs; hasMore turns false once a reply has no
        // next link.
        if (!hasMore || loading) return
        loading = true
        fetchJob = viewModelScope.launch {
            handleLoading(LoadingState.Loading)
            val response = raftrCall { postsRepository.getRaftPosts(raft.pk, query?.ifEmpty { null }, page, LIMIT) }
            // A job cancelled by resetPage drops its late reply instead of advancing the page; a
            // failure leaves page as it was, so the next call retries it.
            if (!isActive) return@launch
            if (response is RaftrResponse.Success) {
                page++
                hasMore = response.data.links.next != null
                stateChannel.send(AnnouncementPostSelectionState.OnPostsReceived(response.data.result))
            } else {
                handleError(response)
            }
            handleLoading(LoadingState.OnIdle)
            loading = false
        }
    }

    companion object {
        private const val LIMIT = 20
    }
}
