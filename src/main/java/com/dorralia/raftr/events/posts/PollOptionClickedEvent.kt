package com.dorralia.raftr.events.posts

import com.dorralia.raftr.activities.MessageDetail
import com.dorralia.raftr.api.entities.Poll
import com.dorralia.raftr.api.entities.PollOptionRest
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Raft

/**
 * A vote on a poll option. [event] is the poll the option belongs to.
 */
class PollOptionClickedEvent(
    val option: PollOptionRest,
    val raft: Raft? = null,
    val event: Poll,
    val chatMessage: MessageDetail? = null,
    post: Post? = null,
) {
    @JvmField
    var post: Post? = post

    val pollPk get() = event.pk

    fun setPost(post: Post?) {
        this.post = post
    }
}
