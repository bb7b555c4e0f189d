/*
 * Keeps the opened post in the shared post repository so that the feed screens see the same post.
 * It also reports user events to the server and passes each returned event to the screen through a
 * channel.
 */
package com.dorralia.raftr.post

import androidx.lifecycle.viewModelScope
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.common.RaftrResponse
import com.dorralia.raftr.common.extensions.raftrCall
import com.dorralia.raftr.repository.post.PostRepository
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

/** Shares the selected post between the feed screens and reports user events. */
class PostViewModel(private val repository: PostRepository) : BaseViewModel() {

    /**
     * This is a rendezvous channel, so send suspends until the screen collects. Each state reaches
     * only one collector.
     */
    private val postsStateChannel = Channel<PostState>()
    val postsState = postsStateChannel.receiveAsFlow()

    /** The post the user opened last; kept in the shared repository. */
    var post: Post?
        get() = repository.post
        /**
         * The JVM name keeps this setter apart from setPost. A null value is ignored, so the last
         * post stays in place.
         */
        @JvmName("updatePost") set(value) {
            if (value != null) repository.post = value
        }

    fun setPost(post: Post?) {
        this.post = post
    }

    fun sendUserEvent(event: String) {
        viewModelScope.launch {
            val response = raftrCall { repository.sendUserEvent(event, null, null) }
            // Failures are dropped without showing an error.
            if (response is RaftrResponse.Success) postsStateChannel.send(PostState.OnUserEventReceived(response.data))
        }
    }
}
