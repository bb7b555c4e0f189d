package com.dorralia.raftr.events

import com.dorralia.raftr.api.entities.Post

/**
 * Holds a non-null post and an addComment flag set by the sender.
 */
class CommentPostClicked(val post: Post, val addComment: Boolean)
