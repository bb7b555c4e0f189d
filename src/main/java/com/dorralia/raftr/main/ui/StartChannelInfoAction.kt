/*
 * Opens the channel info screen for the event's room when invoked with whichever fragment is
 * current.
 */
package com.dorralia.raftr.main.ui

import androidx.fragment.app.Fragment
import com.dorralia.raftr.events.home.StartChannelInfoEvent
import com.dorralia.raftr.fragments.GroupChatFragment
import com.dorralia.raftr.home.ui.HomeFragment

/** Navigates to the channel-info destination for the selected channel payload. */
internal class StartChannelInfoAction(private val event: StartChannelInfoEvent) : (Fragment) -> Unit {
    override fun invoke(currentFragment: Fragment) {
        // The group chat and home screens each expose navigateToChannelInfo, so each is matched
        // separately; every other fragment leaves the event unhandled.
        when (currentFragment) {
            is GroupChatFragment -> {
                currentFragment.navigateToChannelInfo(event.room)
            }
            is HomeFragment -> {
                currentFragment.navigateToChannelInfo(event.room)
            }
        }
    }
}
