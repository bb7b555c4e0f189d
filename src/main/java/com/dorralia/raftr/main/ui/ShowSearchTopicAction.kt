/*
 * Sends a SearchRaftTopicEvent's topic to navigateToSearchResultsFragment when the current
 * fragment is a RaftInfoPageFragment.
 */
package com.dorralia.raftr.main.ui

import androidx.fragment.app.Fragment
import com.dorralia.raftr.events.SearchRaftTopicEvent
import com.dorralia.raftr.fragments.RaftInfoPageFragment

internal class ShowSearchTopicAction(
    private val event : SearchRaftTopicEvent
) : (Fragment) -> Unit {

    override fun invoke(currentFragment: Fragment) {
        // Any other fragment type makes this a no-op.
        when (currentFragment) {
            is RaftInfoPageFragment -> {
                currentFragment.navigateToSearchResultsFragment(event.topic)
            }
        }
    }

}
