package com.dorralia.raftr.adapters

import com.dorralia.raftr.api.entities.Post

/**
 * A list of posts that the post options (delete, pin, notes) can change in place after the
 * backend did. Sections that only append may keep the default no-op additions.
 */
interface MutablePostsAdapter {
    fun remove(position: Int)
    fun remove(post: Post)
    fun updatePost(post: Post)

    fun addPosts(posts: List<Post>) {}
    fun addPostsFirst(posts: MutableList<Post>) {}
    fun getPosts(): List<Post>? = null
}
