/*
 * Maps a PostClicked event onto the post screen of the current fragment, trying ten fragment types
 * in order. Some fragments take the whole event and others only event.post, so changing what
 * PostClicked carries affects both kinds of call. A fragment of an unlisted type gets no
 * navigation. Because the is-checks run top to bottom, a class that matched more than one listed
 * type would take the first branch.
 */
package com.dorralia.raftr.main.ui

import androidx.fragment.app.Fragment
import com.dorralia.raftr.channel.ui.RaftChannelFragment
import com.dorralia.raftr.events.PostClicked
import com.dorralia.raftr.fragments.EventsFragment
import com.dorralia.raftr.fragments.EventsMapFragment
import com.dorralia.raftr.fragments.MyProfileFragment
import com.dorralia.raftr.fragments.PostsFragment
import com.dorralia.raftr.fragments.RaftFrontPageFragment
import com.dorralia.raftr.fragments.RaftPostsFragment
import com.dorralia.raftr.fragments.SearchResultsFragment
import com.dorralia.raftr.home.ui.HomeFragment
import com.dorralia.raftr.isolatedview.IsolatedViewFragment

internal class PostClickedAction(private val event: PostClicked) : (Fragment) -> Unit {
    override fun invoke(currentFragment: Fragment) {
        if (currentFragment is PostsFragment) {
            // PostsFragment, EventsFragment, RaftFrontPageFragment, MyProfileFragment,
            // RaftPostsFragment and EventsMapFragment receive the event itself.
            currentFragment.navigateToPostFragment(event)
        } else if (currentFragment is EventsFragment) {
            currentFragment.navigateToPostFragment(event)
        } else if (currentFragment is RaftFrontPageFragment) {
            currentFragment.navigateToPostFragment(event)
        } else if (currentFragment is HomeFragment) {
            // HomeFragment, RaftChannelFragment, SearchResultsFragment and IsolatedViewFragment
            // receive only event.post.
            currentFragment.navigateToPostFragment(event.post)
        } else if (currentFragment is RaftChannelFragment) {
            currentFragment.navigateToPostFragment(event.post)
        } else if (currentFragment is SearchResultsFragment) {
            currentFragment.navigateToPostFragment(event.post)
        } else if (currentFragment is MyProfileFragment) {
            currentFragment.navigateToPostFragment(event)
        } else if (currentFragment is RaftPostsFragment) {
            currentFragment.navigateToPostFragment(event)
        } else if (currentFragment is EventsMapFragment) {
            currentFragment.navigateToPostFragment(event)
        } else if (currentFragment is IsolatedViewFragment) {
            currentFragment.navigateToPostFragment(event.post)
        }
    }
}
