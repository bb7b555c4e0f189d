/*
 * Carries one non-null NotificationCategory value.
 */
package com.dorralia.raftr.events.notifications

import com.dorralia.raftr.notifications.NotificationCategory

class FilterNotificationCategoryEvent(val notificationCategory: NotificationCategory)
