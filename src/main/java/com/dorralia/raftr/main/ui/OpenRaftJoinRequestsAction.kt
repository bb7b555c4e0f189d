/*
 * Opens the join request screen for the event's raft when the current fragment is a
 * RaftFrontPageFragment or a RaftSettingsFragment. Any other fragment is ignored.
 */
package com.dorralia.raftr.main.ui

import androidx.fragment.app.Fragment
import com.dorralia.raftr.events.raftsettings.OpenRaftJoinRequestsEvent
import com.dorralia.raftr.fragments.RaftFrontPageFragment
import com.dorralia.raftr.fragments.RaftSettingsFragment

internal class OpenRaftJoinRequestsAction(private val event: OpenRaftJoinRequestsEvent) : (Fragment) -> Unit {
    override fun invoke(currentFragment: Fragment) {
        if (currentFragment is RaftFrontPageFragment) {
            currentFragment.navigateToRaftJoinRequestFragment(event.raft, 1)
        } else if (currentFragment is RaftSettingsFragment) {
            // Both branches pass the literal 1 as the second argument.
            // OpenRaftPendingInvitationsAction calls this same RaftSettingsFragment method with 2.
            currentFragment.navigateToRaftJoinRequestFragment(event.raft, 1)
        }
    }
}
