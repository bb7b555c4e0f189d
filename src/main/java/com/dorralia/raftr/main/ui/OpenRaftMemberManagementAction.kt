/*
 * Opens the channel members list for the event's raft from either the raft front page or the raft
 * settings fragment, and does nothing for other fragment types. The identical call is written once
 * per branch because each smart cast exposes the method on a different class.
 */
package com.dorralia.raftr.main.ui

import androidx.fragment.app.Fragment
import com.dorralia.raftr.events.raftsettings.OpenMemberManagementEvent
import com.dorralia.raftr.fragments.RaftFrontPageFragment
import com.dorralia.raftr.fragments.RaftSettingsFragment

internal class OpenRaftMemberManagementAction(private val event: OpenMemberManagementEvent) : (Fragment) -> Unit {

    override fun invoke(currentFragment: Fragment) {
        if (currentFragment is RaftFrontPageFragment) {
            currentFragment.navigateToChannelMembersListFragment(event.raft)
        } else if (currentFragment is RaftSettingsFragment) {
            currentFragment.navigateToChannelMembersListFragment(event.raft)
        }
    }
}
