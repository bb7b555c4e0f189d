/*
 * Forwards a clicked notification to group chat by handing the stored profile and click event to
 * the notifications fragment's navigation. Nothing happens when another fragment is current.
 */
package com.dorralia.raftr.main.ui

import androidx.fragment.app.Fragment
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.events.NotificationClickedEvent
import com.dorralia.raftr.fragments.NotificationsFragment

internal class NotificationGroupChatAction(
    private val profile: Profile,
    private val event: NotificationClickedEvent
): (Fragment) -> Unit {
    override fun invoke(currentFragment: Fragment) {
        if (currentFragment is NotificationsFragment) {
            currentFragment.navigateToGroupChatFragment(
                profile,
                event
            )
        }
    }
}
