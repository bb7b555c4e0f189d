/*
 * Turns a channel-events event into navigation to the channel events screen for the event's room
 * key and image.
 */
package com.dorralia.raftr.main.ui

import androidx.fragment.app.Fragment
import com.dorralia.raftr.events.home.StartChannelEventsEvent
import com.dorralia.raftr.fragments.ChatChannelInfoFragment

/** Navigates to the channel events destination from the channel info screen. */
internal class StartChannelEventsAction(private val event: StartChannelEventsEvent) : (Fragment) -> Unit {
    override fun invoke(currentFragment: Fragment) {
        // Only the chat channel info screen handles it, and the trailing flag is always true.
        if (currentFragment is ChatChannelInfoFragment) {
            currentFragment.navigateToChannelsEventFragment(event.roomPk, event.roomImageUrl, true)
        }
    }
}
