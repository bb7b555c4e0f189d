/*
 * Opens a polls screen from four chat or raft screens, but only the chat channel info branch reads
 * the event's room key and image URL.
 */
package com.dorralia.raftr.main.ui

import androidx.fragment.app.Fragment
import com.dorralia.raftr.channel.ui.RaftChannelFragment
import com.dorralia.raftr.events.home.StartChannelPollsEvent
import com.dorralia.raftr.fragments.ChatChannelInfoFragment
import com.dorralia.raftr.fragments.GroupChatFragment
import com.dorralia.raftr.fragments.RaftFrontPageFragment

/** Navigates to the polls destination from the current chat or raft screen. */
internal class StartChannelPollsAction(private val event: StartChannelPollsEvent) : (Fragment) -> Unit {
    override fun invoke(currentFragment: Fragment) {
        // Unlisted fragments do nothing.
        when (currentFragment) {
            is GroupChatFragment -> {
                // The group chat screen uses its own chat-room polls call and takes nothing from
                // the event.
                currentFragment.navigateToChatRoomPolls()
            }
            is ChatChannelInfoFragment -> {
                currentFragment.navigateToChannelPollsFragment(event.roomPk, event.roomImageUrl, true)
            }
            is RaftChannelFragment -> {
                // The raft channel and raft front page calls take no arguments, so the event's
                // values are not passed here.
                currentFragment.navigateToChannelPollsFragment()
            }
            is RaftFrontPageFragment -> {
                currentFragment.navigateToChannelPollsFragment()
            }
        }
    }
}
