/*
 * Applies a NotificationClickedEvent to NotificationsFragment by opening channel requests for the
 * event's value with the fixed argument 1.
 */
package com.dorralia.raftr.main.ui

import androidx.fragment.app.Fragment

import com.dorralia.raftr.events.NotificationClickedEvent
import com.dorralia.raftr.fragments.NotificationsFragment

internal class NotificationChannelRequestsOneAction(private val event: NotificationClickedEvent) :
    ((Fragment) -> Unit) {
    override fun invoke(currentFragment: Fragment) {
        // Other fragments ignore the click.
        when (currentFragment) {
            is NotificationsFragment -> currentFragment.navigateToChannelRequests(event.value, 1)
        }
    }
}
