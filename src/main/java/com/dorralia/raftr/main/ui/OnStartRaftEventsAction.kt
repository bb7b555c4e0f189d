/*
 * Opens raft-level events only when the current fragment is a RaftPostsFragment, forwarding the
 * event's raft, url and isEnablePin; every other fragment leaves the event unhandled.
 */
package com.dorralia.raftr.main.ui

import androidx.fragment.app.Fragment

import com.dorralia.raftr.events.raftfp.StartRaftLevelEventsScreenEvent
import com.dorralia.raftr.fragments.RaftPostsFragment

class OnStartRaftEventsAction(
    private val event: StartRaftLevelEventsScreenEvent,
) : (Fragment) -> Unit {
    override fun invoke(currentFragment: Fragment) {
        when (currentFragment) {
            is RaftPostsFragment -> currentFragment.navigateToRaftEvents(
                event.raft,
                event.url,
                event.isEnablePin,
            )
        }
    }
}
