/*
 * Carries the adapter, the post's Int position in it and the post; the position is not checked
 * against the adapter here.
 */
package com.dorralia.raftr.events.posts

import com.dorralia.raftr.adapters.MutablePostsAdapter
import com.dorralia.raftr.api.entities.Post

class AdminDeletePostEvent(val adapter: MutablePostsAdapter, val position: Int, val post: Post)
