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

/**
 * Opens post detail from whichever listed fragment is current. Unlisted fragment types leave the
 * event unhandled.
 */
internal class OpenPostDetailLambda(private val event: OpenPostDetailEvent) : (Fragment) -> Unit {
    override fun invoke(currentFragment: Fragment) {
        // Home gets the post id plus four fixed flags (false, false, false, true). Front page and
        // channel get only the id, and the others get the whole event.
        if (currentFragment is HomeFragment) {
            (currentFragment as HomeFragment?)!!.navigateToPostFragment(event.getPostId(), false, false, false, true)
        } else if (currentFragment is ExploreFragment) {
            (currentFragment as ExploreFragment?)!!.navigateToPostFragment(event)
        } else if (currentFragment is PostsFragment) {
            (currentFragment as PostsFragment?)!!.navigateToPostFragment(event)
        } else if (currentFragment is EventsFragment) {
            (currentFragment as EventsFragment?)!!.navigateToPostFragment(event)
        } else if (currentFragment is SearchFragment) {
            (currentFragment as SearchFragment?)!!.navigateToPostFragment(event)
        } else if (currentFragment is SearchResultsFragment) {
            (currentFragment as SearchResultsFragment?)!!.navigateToPostFragment(event)
        } else if (currentFragment is RaftFrontPageFragment) {
            (currentFragment as RaftFrontPageFragment?)!!.navigateToPostFragment(event.getPostId())
        } else if (currentFragment is RaftChannelFragment) {
            (currentFragment as RaftChannelFragment?)!!.navigateToPostFragment(event.getPostId())
        }
    }
}
