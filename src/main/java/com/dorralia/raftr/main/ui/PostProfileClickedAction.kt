/*
 * Opens a profile from a PostProfileClicked event when the current fragment is
 * IsolatedViewFragment or PostsFragment. Other fragments are ignored.
 */
package com.dorralia.raftr.main.ui

import androidx.fragment.app.Fragment
import com.dorralia.raftr.events.ProfileClicked
import com.dorralia.raftr.events.post.PostProfileClicked
import com.dorralia.raftr.fragments.PostsFragment
import com.dorralia.raftr.isolatedview.IsolatedViewFragment

internal class PostProfileClickedAction(private val event: PostProfileClicked) : (Fragment) -> Unit {
    override fun invoke(currentFragment: Fragment) {
        if (currentFragment is IsolatedViewFragment) {
            currentFragment.navigateToProfileFragment(event)
        } else if (currentFragment is PostsFragment) {
            // PostsFragment takes a ProfileClicked, so a new one is built from the event's pk,
            // name and image URL instead of passing the event itself.
            currentFragment.navigateToProfileFragment(ProfileClicked(event.getPk(), event.getName(), event.getImageUrl()))
        }
    }
}
