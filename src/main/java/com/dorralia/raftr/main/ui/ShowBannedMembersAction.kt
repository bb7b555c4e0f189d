/*
 * Routes a ShowBannedMembersEvent to whichever fragment is current, calling its
 * navigateToBannedMembersFragment with the event's raft and room and LimitType.Banned. It matches
 * the restricted-members action except for that limit type.
 */
package com.dorralia.raftr.main.ui

import androidx.fragment.app.Fragment
import com.dorralia.raftr.events.raftsettings.ShowBannedMembersEvent
import com.dorralia.raftr.fragments.BannedMembersFragment
import com.dorralia.raftr.fragments.ChatChannelInfoFragment
import com.dorralia.raftr.fragments.RaftSettingsFragment

internal class ShowBannedMembersAction(
    private val event : ShowBannedMembersEvent
) : (Fragment) -> Unit {

    override fun invoke(currentFragment : Fragment) {
        // Only ChatChannelInfoFragment and RaftSettingsFragment react, both with the same
        // arguments. The when has no else branch, so any other current fragment makes this a
        // no-op.
        when (currentFragment) {
            is ChatChannelInfoFragment -> {
                currentFragment.navigateToBannedMembersFragment(
                    event.raft, event.room,
                    BannedMembersFragment.LimitType.Banned
                )
            }
            is RaftSettingsFragment -> {
                currentFragment.navigateToBannedMembersFragment(
                    event.raft, event.room,
                    BannedMembersFragment.LimitType.Banned
                )
            }
        }
    }

}
