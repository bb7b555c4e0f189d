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

/**
 * Routes a post click to the current fragment. Home, channel, search results and isolated view
 * receive only event.post, while the rest take the whole event. When no branch matches, nothing
 * happens.
 */
internal class PostClickedLambda(private val event: PostClicked) : (Fragment) -> Unit {
    override fun invoke(currentFragment: Fragment) {
        // Checks run top to bottom and the first match wins. If one listed fragment class ever
        // extends another, the subclass must stay above its parent.
        if (currentFragment is PostsFragment) {
            (currentFragment as PostsFragment?)!!.navigateToPostFragment(event)
        } else if (currentFragment is EventsFragment) {
            (currentFragment as EventsFragment?)!!.navigateToPostFragment(event)
        } else if (currentFragment is RaftFrontPageFragment) {
            (currentFragment as RaftFrontPageFragment?)!!.navigateToPostFragment(event)
        } else if (currentFragment is HomeFragment) {
            (currentFragment as HomeFragment?)!!.navigateToPostFragment(event.post)
        } else if (currentFragment is RaftChannelFragment) {
            (currentFragment as RaftChannelFragment?)!!.navigateToPostFragment(event.post)
        } else if (currentFragment is SearchResultsFragment) {
            (currentFragment as SearchResultsFragment?)!!.navigateToPostFragment(event.post)
        } else if (currentFragment is MyProfileFragment) {
            (currentFragment as MyProfileFragment?)!!.navigateToPostFragment(event)
        } else if (currentFragment is RaftPostsFragment) {
            (currentFragment as RaftPostsFragment?)!!.navigateToPostFragment(event)
        } else if (currentFragment is EventsMapFragment) {
            (currentFragment as EventsMapFragment?)!!.navigateToPostFragment(event)
        } else if (currentFragment is IsolatedViewFragment) {
            (currentFragment as IsolatedViewFragment?)!!.navigateToPostFragment(event.post)
        }
    }
}
