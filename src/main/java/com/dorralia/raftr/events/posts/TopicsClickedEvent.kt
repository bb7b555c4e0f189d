package com.dorralia.raftr.events.posts

import com.dorralia.raftr.api.entities.Post

class TopicsClickedEvent(val post: Post) {

    /** The topics of the clicked post, offered as filters. */
    val topics get() = post.topics
}
