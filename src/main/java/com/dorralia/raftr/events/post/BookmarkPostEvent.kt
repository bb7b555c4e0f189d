package com.dorralia.raftr.events.post

import com.dorralia.raftr.api.entities.Post

class BookmarkPostEvent(val post: Post) {

    /** The post pk as a string, the form RemoveBookmarkPostEvent carries. */
    val pk: String get() = post.pk.toString()
}
