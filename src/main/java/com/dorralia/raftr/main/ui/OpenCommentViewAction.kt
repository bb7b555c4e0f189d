/*
 * Opens the post carried by an OpenCommentView event on whichever of nine feed, profile, channel,
 * search or map fragments is visible. Other fragments ignore the event.
 */
package com.dorralia.raftr.main.ui

import androidx.fragment.app.Fragment

import com.dorralia.raftr.channel.ui.RaftChannelFragment
import com.dorralia.raftr.events.posts.OpenCommentView
import com.dorralia.raftr.fragments.EventsFragment
import com.dorralia.raftr.fragments.EventsMapFragment
import com.dorralia.raftr.fragments.MyProfileFragment
import com.dorralia.raftr.fragments.PostsFragment
import com.dorralia.raftr.fragments.RaftFrontPageFragment
import com.dorralia.raftr.fragments.RaftPostsFragment
import com.dorralia.raftr.fragments.SearchResultsFragment
import com.dorralia.raftr.home.ui.HomeFragment

/**
 * The call is repeated per type because the when smart-casts to each fragment class separately. A
 * new screen that should open comments needs its own branch.
 */
internal class OpenCommentViewAction(private val event: OpenCommentView) :
    ((Fragment) -> Unit) {
    override fun invoke(currentFragment: Fragment) {
        // Every branch passes true as the second argument, so a post reached through this event
        // always opens with that flag set.
        when (currentFragment) {
            is PostsFragment -> currentFragment.navigateToPostFragment(event.post, true)
            is EventsFragment -> currentFragment.navigateToPostFragment(event.post, true)
            is RaftFrontPageFragment -> currentFragment.navigateToPostFragment(event.post, true)
            is HomeFragment -> currentFragment.navigateToPostFragment(event.post, true)
            is RaftChannelFragment -> currentFragment.navigateToPostFragment(event.post, true)
            is SearchResultsFragment -> currentFragment.navigateToPostFragment(event.post, true)
            is MyProfileFragment -> currentFragment.navigateToPostFragment(event.post, true)
            is RaftPostsFragment -> currentFragment.navigateToPostFragment(event.post, true)
            is EventsMapFragment -> currentFragment.navigateToPostFragment(event.post, true)
        }
    }
}
