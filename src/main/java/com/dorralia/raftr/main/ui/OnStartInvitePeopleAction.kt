/*
 * Opens the invite-people screen from whichever of eight fragment types is current, passing fields
 * of the held StartInvitePeopleEvent to that fragment's own navigateToInvitePeopleFragment. Three
 * argument shapes occur. Six screens pass eleven values. Raft composer and raft settings leave out
 * event.room and pass ten. Channel info passes only the room id, name, invite flag and room.
 */
package com.dorralia.raftr.main.ui

import androidx.fragment.app.Fragment

import com.dorralia.raftr.channelMember.ChannelMemberListFragment
import com.dorralia.raftr.events.home.StartInvitePeopleEvent
import com.dorralia.raftr.fragments.ChatChannelInfoFragment
import com.dorralia.raftr.fragments.InterestedAndInvitedMembersFragment
import com.dorralia.raftr.fragments.RaftInfoPageFragment
import com.dorralia.raftr.fragments.RaftMembersFragment
import com.dorralia.raftr.fragments.RaftSettingsFragment
import com.dorralia.raftr.fragments.TaskMembersFragment
import com.dorralia.raftr.raftComposer.RaftComposerFragment

/**
 * Holds only the event; the fragment to act on arrives at invoke time, so one instance can be
 * applied to whichever screen is current.
 */
class OnStartInvitePeopleAction(
    private val event: StartInvitePeopleEvent,
) : (Fragment) -> Unit {
    /**
     * Does nothing when the fragment is none of the listed types, since the when below has no else
     * branch.
     */
    override fun invoke(currentFragment: Fragment) {
        // In the eleven- and ten-value calls a literal true always sits ninth, right after
        // event.body, whatever the event says. The composer and settings calls end with event.raft
        // directly after it, with no event.room.
        when (currentFragment) {
            is RaftInfoPageFragment -> currentFragment.navigateToInvitePeopleFragment(
                event.raftPk,
                event.raftName,
                event.roomId,
                event.roomName,
                event.isInvite,
                event.communityPk,
                event.profile,
                event.body,
                true,
                event.room,
                event.raft,
            )

            is ChannelMemberListFragment -> currentFragment.navigateToInvitePeopleFragment(
                event.raftPk,
                event.raftName,
                event.roomId,
                event.roomName,
                event.isInvite,
                event.communityPk,
                event.profile,
                event.body,
                true,
                event.room,
                event.raft,
            )

            is TaskMembersFragment -> currentFragment.navigateToInvitePeopleFragment(
                event.raftPk,
                event.raftName,
                event.roomId,
                event.roomName,
                event.isInvite,
                event.communityPk,
                event.profile,
                event.body,
                true,
                event.room,
                event.raft,
            )

            is RaftComposerFragment -> currentFragment.navigateToInvitePeopleFragment(
                event.raftPk,
                event.raftName,
                event.roomId,
                event.roomName,
                event.isInvite,
                event.communityPk,
                event.profile,
                event.body,
                true,
                event.raft,
            )

            is InterestedAndInvitedMembersFragment -> currentFragment.navigateToInvitePeopleFragment(
                event.raftPk,
                event.raftName,
                event.roomId,
                event.roomName,
                event.isInvite,
                event.communityPk,
                event.profile,
                event.body,
                true,
                event.room,
                event.raft,
            )

            is RaftMembersFragment -> currentFragment.navigateToInvitePeopleFragment(
                event.raftPk,
                event.raftName,
                event.roomId,
                event.roomName,
                event.isInvite,
                event.communityPk,
                event.profile,
                event.body,
                true,
                event.room,
                event.raft,
            )

            is RaftSettingsFragment -> currentFragment.navigateToInvitePeopleFragment(
                event.raftPk,
                event.raftName,
                event.roomId,
                event.roomName,
                event.isInvite,
                event.communityPk,
                event.profile,
                event.body,
                true,
                event.raft,
            )

            is ChatChannelInfoFragment -> currentFragment.navigateToInvitePeopleFragment(
                event.roomId,
                event.roomName,
                event.isInvite,
                event.room,
            )
        }
    }
}
