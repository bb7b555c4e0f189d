package com.dorralia.raftr.events

import com.dorralia.raftr.adapters.MutablePostsAdapter
import com.dorralia.raftr.api.entities.Post

/**
 * The adapter and position locate the post in the list it was picked from.
 */
class DeletePostClicked(val adapter: MutablePostsAdapter?, val position: Int, val post: Post)
