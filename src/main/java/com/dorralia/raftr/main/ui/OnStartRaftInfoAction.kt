/*
 * Opens a raft's info page from either the raft front page or the explore screen, each receiving
 * only the event's raft; any other current fragment causes no navigation.
 */
package com.dorralia.raftr.main.ui

import androidx.fragment.app.Fragment

import com.dorralia.raftr.events.home.StartRaftInfoScreenEvent
import com.dorralia.raftr.explore.ExploreFragment
import com.dorralia.raftr.fragments.RaftFrontPageFragment

class OnStartRaftInfoAction(
    private val event: StartRaftInfoScreenEvent,
) : (Fragment) -> Unit {
    override fun invoke(currentFragment: Fragment) {
        // Both branches make the same one-argument call, but it is dispatched to each fragment
        // type's own method.
        when (currentFragment) {
            is RaftFrontPageFragment -> currentFragment.navigateToRaftInfoPageFragment(
                event.raft,
            )

            is ExploreFragment -> currentFragment.navigateToRaftInfoPageFragment(
                event.raft,
            )
        }
    }
}
