/*
 * Opens the profile screen from NotificationsFragment using the clicked notification's value, and
 * does nothing on any other fragment.
 */
package com.dorralia.raftr.main.ui

import androidx.fragment.app.Fragment

import com.dorralia.raftr.events.NotificationClickedEvent
import com.dorralia.raftr.fragments.NotificationsFragment

internal class NotificationMyProfileAction(private val event: NotificationClickedEvent) :
    ((Fragment) -> Unit) {
    override fun invoke(currentFragment: Fragment) {
        // The value goes through toInt first, because navigateToMyProfileFragment takes an Int.
        when (currentFragment) {
            is NotificationsFragment -> currentFragment.navigateToMyProfileFragment(event.value.toInt())
        }
    }
}
