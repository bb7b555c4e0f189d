/*
 * Wraps an updated Post in a callable that, given the currently shown fragment, passes the post to
 * that fragment's onPostUpdated when it is one of four listed classes.
 */
package com.dorralia.raftr.main.ui

import androidx.fragment.app.Fragment
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.fragments.PostsFragment
import com.dorralia.raftr.fragments.RaftFrontPageFragment
import com.dorralia.raftr.fragments.RaftPostsFragment
import com.dorralia.raftr.isolatedview.IsolatedViewFragment

internal class PostUpdatedAction(val post: Post) : (Fragment) -> Unit {

    override fun invoke(currentFragment: Fragment) {
        // The when has no else, so any other fragment makes the call a silent no-op.
        when (currentFragment) {
            is RaftFrontPageFragment -> {
                currentFragment.onPostUpdated(post)
            }
            is IsolatedViewFragment -> {
                currentFragment.onPostUpdated(post)
            }
            is PostsFragment -> {
                currentFragment.onPostUpdated(post)
            }
            is RaftPostsFragment -> {
                currentFragment.onPostUpdated(post)
            }
        }
    }
}
