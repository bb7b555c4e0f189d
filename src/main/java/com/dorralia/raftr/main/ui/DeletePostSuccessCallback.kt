/*
 * Lets a RaftPostsFragment react to the deletion of the post captured at construction; other
 * fragments ignore the callback.
 */
package com.dorralia.raftr.main.ui

import androidx.fragment.app.Fragment
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.fragments.RaftPostsFragment

internal class DeletePostSuccessCallback(private val post: Post) : (Fragment) -> Unit {

    override fun invoke(fragment: Fragment) {
        if (fragment is RaftPostsFragment) {
            fragment.onPostDeleted(post);
        }
    }
}
