/*
 * Dispatches a clicked notification by its type name when NotificationsFragment is visible.
 * Comment-related types open comments for the event's value, alert messages go to the activity's
 * dialog, and badge types open the badges screen.
 */
package com.dorralia.raftr.main.ui

import androidx.fragment.app.Fragment

import com.dorralia.raftr.events.NotificationClickedEvent
import com.dorralia.raftr.fragments.NotificationsFragment

internal class NotificationClickedAction(private val event: NotificationClickedEvent, private val activity: MainActivity) :
    ((Fragment) -> Unit) {
    override fun invoke(currentFragment: Fragment) {
        when (currentFragment) {
            is NotificationsFragment -> {
                // A null type name skips everything, and unknown names match no branch. The
                // in-progress badge type passes true, while the earned type uses the default
                // argument.
                event.notification.notificationTypeName?.let { type ->
                    when (type) {
                        "new_comments", "comment_replies", "reply_user_tag" -> currentFragment.navigateToCommentsFragment(
                            event.value
                        )
                        "alert_message" -> activity.showAlertMessageDialogForNotification(event.notification)
                        "earned_user_badge" -> currentFragment.navigateToBadgesFragment()
                        "in_progress_user_badge" -> currentFragment.navigateToBadgesFragment(true)
                    }
                }
            }
        }
    }
}
