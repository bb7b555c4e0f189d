/*
 * Sends an OpenPostDetailEvent to the post screen of the current fragment, checking eight fragment
 * types in order. A fragment that matches none of them gets no navigation. The fragments differ in
 * what they accept: some take the whole event and others only its post id, so a change to the
 * event touches both kinds of call.
 */
package com.dorralia.raftr.main.ui

import androidx.fragment.app.Fragment
import com.dorralia.raftr.channel.ui.RaftChannelFragment
import com.dorralia.raftr.events.explore.OpenPostDetailEvent
import com.dorralia.raftr.explore.ExploreFragment
import com.dorralia.raftr.fragments.EventsFragment
import com.dorralia.raftr.fragments.PostsFragment
import com.dorralia.raftr.fragments.RaftFrontPageFragment
import com.dorralia.raftr.fragments.SearchFragment
import com.dorralia.raftr.fragments.SearchResultsFragment
import com.dorralia.raftr.home.ui.HomeFragment

internal class OpenPostDetailAction(private val event: OpenPostDetailEvent) : (Fragment) -> Unit {
    override fun invoke(currentFragment: Fragment) {
        if (currentFragment is HomeFragment) {
            // HomeFragment gets only the post id plus four fixed flags (false, false, false,
            // true). Their meaning is set by HomeFragment.navigateToPostFragment.
            currentFragment.navigateToPostFragment(event.getPostId(), false, false, false, true)
        } else if (currentFragment is ExploreFragment) {
            // ExploreFragment, PostsFragment, EventsFragment, SearchFragment and
            // SearchResultsFragment each receive the event unchanged.
            currentFragment.navigateToPostFragment(event)
        } else if (currentFragment is PostsFragment) {
            currentFragment.navigateToPostFragment(event)
        } else if (currentFragment is EventsFragment) {
            currentFragment.navigateToPostFragment(event)
        } else if (currentFragment is SearchFragment) {
            currentFragment.navigateToPostFragment(event)
        } else if (currentFragment is SearchResultsFragment) {
            currentFragment.navigateToPostFragment(event)
        } else if (currentFragment is RaftFrontPageFragment) {
            // The front page and channel fragments take only the id from getPostId().
            currentFragment.navigateToPostFragment(event.getPostId())
        } else if (currentFragment is RaftChannelFragment) {
            currentFragment.navigateToPostFragment(event.getPostId())
        }
    }
}
