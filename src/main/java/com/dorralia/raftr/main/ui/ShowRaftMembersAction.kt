/*
 * Carries an open-members event and, when invoked with the current fragment, opens the raft
 * members screen from any of five raft-related screens, passing the event's raft.
 */
package com.dorralia.raftr.main.ui

import androidx.fragment.app.Fragment
import com.dorralia.raftr.events.raftfp.OpenMembersViewEvent
import com.dorralia.raftr.explore.ExploreFragment
import com.dorralia.raftr.fragments.RaftFrontPageFragment
import com.dorralia.raftr.fragments.RaftInfoPageFragment
import com.dorralia.raftr.fragments.RaftLevelEventsFragment
import com.dorralia.raftr.rafthome.RaftHomeFragment

/** Navigates to raft members from the currently active Raft-related fragment. */
internal class ShowRaftMembersAction(private val event: OpenMembersViewEvent) : (Fragment) -> Unit {
    override fun invoke(currentFragment: Fragment) {
        // Each branch is separate because each fragment type declares its own
        // navigateToRaftMembersFragment, and the first four also pass the event's online flag; an
        // unlisted fragment makes the action do nothing.
        when (currentFragment) {
            is RaftLevelEventsFragment -> {
                currentFragment.navigateToRaftMembersFragment(event.raft, event.isForOnline)
            }
            is RaftFrontPageFragment -> {
                currentFragment.navigateToRaftMembersFragment(event.raft, event.isForOnline)
            }
            is RaftInfoPageFragment -> {
                currentFragment.navigateToRaftMembersFragment(event.raft, event.isForOnline)
            }
            is RaftHomeFragment -> {
                currentFragment.navigateToRaftMembersFragment(event.raft, event.isForOnline)
            }
            is ExploreFragment -> {
                // The explore screen's call takes only the raft, so the event's isForOnline value
                // is dropped on this path.
                currentFragment.navigateToRaftMembersFragment(event.raft)
            }
        }
    }
}
