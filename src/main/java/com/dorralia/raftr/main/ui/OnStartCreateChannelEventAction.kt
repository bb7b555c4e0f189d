/*
 * Translates a StartCreateChannelEvent into navigation from whichever fragment is on screen: the
 * action is built with the event, later invoked with the current fragment, and hands the unchanged
 * event to that fragment's own navigateToCreateChannelFragment.
 */
package com.dorralia.raftr.main.ui

import androidx.fragment.app.Fragment

import com.dorralia.raftr.chatRooms.ui.ChatRoomsFragment
import com.dorralia.raftr.events.home.StartCreateChannelEvent
import com.dorralia.raftr.fragments.ChatChannelInfoFragment
import com.dorralia.raftr.fragments.ContentSettingsFragment
import com.dorralia.raftr.fragments.RaftFrontPageFragment
import com.dorralia.raftr.views.ChatChannelAdminOptionsBottomSheetFragment

class OnStartCreateChannelEventAction(
    private val event: StartCreateChannelEvent,
) : (Fragment) -> Unit {
    override fun invoke(currentFragment: Fragment) {
        // The first matching type wins, and since this when has no else branch, a fragment of any
        // unlisted type is ignored and nothing navigates.
        when (currentFragment) {
            is ContentSettingsFragment -> currentFragment.navigateToCreateChannelFragment(event)
            is ChatRoomsFragment -> currentFragment.navigateToCreateChannelFragment(event = event)
            is ChatChannelInfoFragment -> currentFragment.navigateToCreateChannelFragment(event = event)
            is ChatChannelAdminOptionsBottomSheetFragment -> currentFragment.navigateToCreateChannelFragment(
                event = event,
            )

            is RaftFrontPageFragment -> currentFragment.navigateToCreateChannelFragment(event = event)
        }
    }
}
