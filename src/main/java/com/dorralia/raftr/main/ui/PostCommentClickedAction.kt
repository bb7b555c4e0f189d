/*
 * Hands a CommentPostClicked event to the comments screen of the current fragment. Eight fragment
 * types are checked in order, and every branch passes the event unchanged to
 * navigateToCommentsFragment. The branches stay separate because each method belongs to its own
 * fragment class. Any other type gets no navigation, including SearchResultsFragment,
 * EventsMapFragment and IsolatedViewFragment, which PostClickedAction does handle.
 */
package com.dorralia.raftr.main.ui

import androidx.fragment.app.Fragment
import com.dorralia.raftr.channel.ui.RaftChannelFragment
import com.dorralia.raftr.events.CommentPostClicked
import com.dorralia.raftr.fragments.EventsFragment
import com.dorralia.raftr.fragments.MyProfileFragment
import com.dorralia.raftr.fragments.PostsFragment
import com.dorralia.raftr.fragments.RaftFrontPageFragment
import com.dorralia.raftr.fragments.RaftPostsFragment
import com.dorralia.raftr.fragments.UserProfileFragment
import com.dorralia.raftr.home.ui.HomeFragment

internal class PostCommentClickedAction(private val event: CommentPostClicked) : (Fragment) -> Unit {
    override fun invoke(currentFragment: Fragment) {
        if (currentFragment is RaftFrontPageFragment) {
            currentFragment.navigateToCommentsFragment(event)
        } else if (currentFragment is PostsFragment) {
            currentFragment.navigateToCommentsFragment(event)
        } else if (currentFragment is EventsFragment) {
            currentFragment.navigateToCommentsFragment(event)
        } else if (currentFragment is HomeFragment) {
            currentFragment.navigateToCommentsFragment(event)
        } else if (currentFragment is RaftChannelFragment) {
            currentFragment.navigateToCommentsFragment(event)
        } else if (currentFragment is MyProfileFragment) {
            currentFragment.navigateToCommentsFragment(event)
        } else if (currentFragment is RaftPostsFragment) {
            currentFragment.navigateToCommentsFragment(event)
        } else if (currentFragment is UserProfileFragment) {
            // Among the post actions here, UserProfileFragment is handled only by this one.
            currentFragment.navigateToCommentsFragment(event)
        }
    }
}
