/*
 * When NotificationsFragment is visible, shows the deleted content identified by the clicked
 * notification's value; other fragments ignore the event.
 */
package com.dorralia.raftr.main.ui

import androidx.fragment.app.Fragment

import com.dorralia.raftr.events.NotificationClickedEvent
import com.dorralia.raftr.fragments.NotificationsFragment

internal class NotificationDeletedContentAction(private val event: NotificationClickedEvent) :
    ((Fragment) -> Unit) {
    override fun invoke(currentFragment: Fragment) {
        when (currentFragment) {
            is NotificationsFragment -> currentFragment.showDeletedContent(event.value)
        }
    }
}
