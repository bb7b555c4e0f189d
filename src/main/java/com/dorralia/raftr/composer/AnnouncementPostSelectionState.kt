/*
 * The one event the post picker sends: a fetched page of posts.
 */
package com.dorralia.raftr.composer

import com.dorralia.raftr.api.entities.Post

sealed class AnnouncementPostSelectionState {
    data class OnPostsReceived(val posts: List<Post>) : AnnouncementPostSelectionState()
}
