/*
 * Opens the chat channel member list for the event's room and forwards whether the user is an
 * admin.
 */
package com.dorralia.raftr.main.ui

import androidx.fragment.app.Fragment
import com.dorralia.raftr.events.home.StartChannelMemberListEvent
import com.dorralia.raftr.fragments.ChatChannelInfoFragment

/** Navigates to channel-member destination for the selected chat room payload. */
internal class StartChannelMembersAction(private val event: StartChannelMemberListEvent) : (Fragment) -> Unit {
    override fun invoke(currentFragment: Fragment) {
        // Handled only from the chat channel info screen; the final argument is fixed to true.
        if (currentFragment is ChatChannelInfoFragment) {
            currentFragment.navigateToChatChannelMemberFragment(event.room, event.isAdmin, true)
        }
    }
}
