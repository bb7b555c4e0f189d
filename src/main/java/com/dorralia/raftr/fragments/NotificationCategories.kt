/*
 * Reads the cached notification categories on every access: it opens the app's private shared
 * preferences, asks a Gson cache service for the list stored under the repository's cache key, and
 * falls back to an empty list when that lookup gives null.
 */
package com.dorralia.raftr.fragments

import android.content.Context
import com.dorralia.raftr.RaftrApplication
import com.dorralia.raftr.cacheservice.GsonCacheService
import com.dorralia.raftr.notifications.NotificationCategory
import com.dorralia.raftr.repository.notifications.NotificationsRepository

/** The notification categories to filter by, as cached; empty while none are cached. */
val notificationCategories: List<NotificationCategory>
    get() {
        val sharedPref = RaftrApplication.getRaftrApplication()
            .getSharedPreferences("shared_preferences", Context.MODE_PRIVATE)
        return GsonCacheService(sharedPref).getList(
            NotificationsRepository.NOTIFICATIONS_TYPES_CACHE,
            NotificationCategory::class.java
        ) ?: emptyList()
    }
