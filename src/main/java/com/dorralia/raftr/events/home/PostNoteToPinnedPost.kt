/*
 * Carries the same adapter, post and pinPk as AddNoteToPinClickedEvent, plus the note text in
 * comment.
 */
package com.dorralia.raftr.events.home

import com.dorralia.raftr.adapters.MutablePostsAdapter
import com.dorralia.raftr.api.entities.Post

class PostNoteToPinnedPost(
    val postsAdapter: MutablePostsAdapter,
    val post: Post,
    val comment: String,
    val pinPk: Int,
)
