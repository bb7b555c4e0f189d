/*
 * The two results of loading an isolated post: the post itself, or the community it belongs to.
 */
package com.dorralia.raftr.isolatedview

import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.profile.Community

sealed class IsolatedViewState {
    data class OnPostReceived(val post: Post) : IsolatedViewState()
    data class OnCommunityReceived(val community: Community) : IsolatedViewState()
}
