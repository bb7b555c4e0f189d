/*
 * Sends a StartMediaGalleryEvent to the matching screen: a user profile opens its media gallery,
 * while chat channel info opens navigateToChannelPollsFragment2 with the same room key, as a Long,
 * and image URL. Any other fragment is ignored.
 */
package com.dorralia.raftr.main.ui

import androidx.fragment.app.Fragment

import com.dorralia.raftr.events.home.StartMediaGalleryEvent
import com.dorralia.raftr.fragments.ChatChannelInfoFragment
import com.dorralia.raftr.fragments.UserProfileFragment

class OnStartMediaGalleryAction(
    private val event: StartMediaGalleryEvent,
) : (Fragment) -> Unit {
    override fun invoke(currentFragment: Fragment) {
        // The profile branch passes isRoom and names fromNav = true. The channel info branch drops
        // isRoom and passes a positional true in third place.
        when (currentFragment) {
            is UserProfileFragment -> currentFragment.navigateToMediaGalleryFragment(
                event.roomPk,
                event.roomImageUrl,
                event.isRoom,
                fromNav = true,
            )

            is ChatChannelInfoFragment -> currentFragment.navigateToChannelPollsFragment2(
                event.roomPk.toLong(),
                event.roomImageUrl,
                true,
            )
        }
    }
}
