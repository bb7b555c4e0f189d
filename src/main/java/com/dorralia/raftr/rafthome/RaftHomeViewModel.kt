/*
 * Loads a raft's highlight feed in one coroutine: the pinned posts come from the post repository
 * and the first page of recent posts straight from the API, one call after the other. It then
 * merges both lists and publishes them through posts. Loading state is raised first and set back
 * to idle at the end, whether or not the calls fail.
 */
package com.dorralia.raftr.rafthome

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.dorralia.raftr.api.RaftrApiService
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.base.LoadingState
import com.dorralia.raftr.channel.ui.rxResponse
import com.dorralia.raftr.common.RaftrResponse
import com.dorralia.raftr.common.extensions.raftrCall
import com.dorralia.raftr.repository.post.PostRepository
import kotlinx.coroutines.launch

/** The highlights of a raft: its pinned posts first, then its most recent ones. */
class RaftHomeViewModel(private val postRepository: PostRepository) : BaseViewModel() {

    private val _posts = MutableLiveData<List<Post>>()
    val posts: LiveData<List<Post>> = _posts

    fun loadPosts(raftPk: Int) {
        viewModelScope.launch {
            handleLoading(LoadingState.Loading)
            val pinned = raftrCall { postRepository.fetchRaftPinnedPosts(raftPk) }
            val recent = raftrCall { rxResponse { RaftrApiService.getInstance().getRaftRecentPosts(raftPk, 1) } }
            // Only one error is reported, and the recent-posts failure wins. A side that failed
            // still adds an empty list below.
            if (recent !is RaftrResponse.Success) handleError(recent)
            else if (pinned !is RaftrResponse.Success) handleError(pinned)
            val pinnedPosts = (pinned as? RaftrResponse.Success)?.data?.result ?: emptyList()
            val recentPosts = (recent as? RaftrResponse.Success)?.data?.result ?: emptyList()
            // Pinned posts come first, and recent posts already pinned are dropped by pk. For
            // example, pinned 3,7 with recent 9,7,5 gives 3,7,9,5.
            _posts.value = pinnedPosts + recentPosts.filter { post -> pinnedPosts.none { it.pk == post.pk } }
            handleLoading(LoadingState.OnIdle)
        }
    }
}
