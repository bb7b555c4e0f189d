/*
 * Lets a clicked notification act on the current fragment: only a NotificationsFragment reacts,
 * navigating to the post fragment with event.value, and every other fragment ignores it.
 */
package com.dorralia.raftr.main.ui

import androidx.fragment.app.Fragment
import com.dorralia.raftr.events.NotificationClickedEvent
import com.dorralia.raftr.fragments.NotificationsFragment

internal class PostUpdatedForNotificationsAction(val event: NotificationClickedEvent) :
    (Fragment) -> Unit {

    override fun invoke(currentFragment: Fragment) {
        when (currentFragment) {
            is NotificationsFragment -> {
                currentFragment.navigateToPostFragment(event.value)
            }
        }
    }
}
