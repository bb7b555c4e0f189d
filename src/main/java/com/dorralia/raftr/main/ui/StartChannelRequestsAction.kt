/*
 * Opens the channel requests screen for the event's room key in the mode the event carries.
 */
package com.dorralia.raftr.main.ui

import androidx.fragment.app.Fragment
import com.dorralia.raftr.events.home.StartChannelRequestsEvent
import com.dorralia.raftr.fragments.ChatChannelInfoFragment

/** Navigates to the channel requests destination in the event's mode. */
internal class StartChannelRequestsAction(private val event: StartChannelRequestsEvent) : (Fragment) -> Unit {
    override fun invoke(currentFragment: Fragment) {
        // Only the chat channel info screen handles it; any other current fragment makes this a
        // no-op.
        if (currentFragment is ChatChannelInfoFragment) {
            currentFragment.navigateToChannelRequestsFragment(event.roomPk, event.mode)
        }
    }
}
