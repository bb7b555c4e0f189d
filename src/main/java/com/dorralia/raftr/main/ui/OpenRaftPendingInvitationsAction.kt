/*
 * Opens the join request screen for the event's raft, but only from RaftSettingsFragment. Any
 * other current fragment is ignored.
 */
package com.dorralia.raftr.main.ui

import androidx.fragment.app.Fragment
import com.dorralia.raftr.events.raftsettings.OpenRaftPendingInvitationsEvent
import com.dorralia.raftr.fragments.RaftSettingsFragment

internal class OpenRaftPendingInvitationsAction(private val event: OpenRaftPendingInvitationsEvent) : (Fragment) -> Unit {

    override fun invoke(currentFragment: Fragment) {
        if (currentFragment is RaftSettingsFragment) {
            // This passes 2, where OpenRaftJoinRequestsAction passes 1 to the same method.
            currentFragment.navigateToRaftJoinRequestFragment(event.raft, 2)
        }
    }
}
