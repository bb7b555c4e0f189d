package com.dorralia.raftr.events

import com.dorralia.raftr.api.entities.Notification
import com.dorralia.raftr.utils.NotificationMatcher

/**
 * value is the notification's target id (post, room, profile...), read as text.
 */
class NotificationClickedEvent(
    val notification: Notification,
    val type: NotificationMatcher.Type,
    val value: String,
    val clickUrl: String?,
    val messagePk: Int?
)
