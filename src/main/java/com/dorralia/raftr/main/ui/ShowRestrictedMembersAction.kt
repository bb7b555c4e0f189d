/*
 * Routes a ShowRestrictedMembersEvent to whichever fragment is current, calling its
 * navigateToBannedMembersFragment with the event's raft and room. The shared target method is
 * steered by LimitType.Restricted, the only difference from the banned-members action.
 */
package com.dorralia.raftr.main.ui

import androidx.fragment.app.Fragment
import com.dorralia.raftr.events.raftsettings.ShowRestrictedMembersEvent
import com.dorralia.raftr.fragments.BannedMembersFragment
import com.dorralia.raftr.fragments.ChatChannelInfoFragment
import com.dorralia.raftr.fragments.RaftSettingsFragment

internal class ShowRestrictedMembersAction(
    private val event : ShowRestrictedMembersEvent
) : (Fragment) -> Unit {

    override fun invoke(currentFragment: Fragment) {
        // ChatChannelInfoFragment and RaftSettingsFragment get identical arguments. Any other
        // fragment type falls through the when without a call.
        when (currentFragment) {
            is ChatChannelInfoFragment -> {
                currentFragment.navigateToBannedMembersFragment(
                    event.raft, event.room,
                    BannedMembersFragment.LimitType.Restricted
                )
            }
            is RaftSettingsFragment -> {
                currentFragment.navigateToBannedMembersFragment(
                    event.raft, event.room,
                    BannedMembersFragment.LimitType.Restricted
                )
            }
        }
    }

}
