/*
 * Serves the notifications count through a 30-second cache and forwards the other notification
 * calls straight to the API. The count and its fetch time are both kept in the cache service. The
 * fetch time is also held in memory, loaded once at construction, and decides whether the cached
 * count is fresh. Clearing that time forces the next count request to go to the network.
 */
package com.dorralia.raftr.repository.notifications

import com.dorralia.raftr.cacheservice.GsonCacheService
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class NotificationsRepository (
    private val cacheService: GsonCacheService,
    private val client: NotificationsClient
){

    companion object {
        const val NOTIFICATIONS_TYPES_CACHE = "notifications_types"
        private const val NOTIFICATIONS_COUNT_CACHE = "notifications_count"
        private const val NOTIFICATIONS_COUNT_CACHE_DATE = "notifications_count_date"
    }

    private val cachedDataRefreshRate = TimeUnit.SECONDS.toMillis(30)
    private var lastCachedNotificationsCountDate: Date? =
        cacheService.get(NOTIFICATIONS_COUNT_CACHE_DATE, Date::class.java)

    /**
     * A missing timestamp counts as expired. Example: fetched at 12:00:00 and checked at 12:00:31,
     * the 31000 ms gap exceeds 30000 ms, so it is expired.
     */
    private fun isNotificationsCountExpired(): Boolean {
        lastCachedNotificationsCountDate?.let { lastCachedNotificationsCountDate ->
            return Date().time - lastCachedNotificationsCountDate.time > cachedDataRefreshRate
        }
        return true
    }

    /**
     * Drops the fetch time so the next count request refetches, even though the count itself stays
     * cached.
     */
    fun markNotificationsCountCacheExpired() {
        lastCachedNotificationsCountDate = null
        cacheService.save(NOTIFICATIONS_COUNT_CACHE_DATE, lastCachedNotificationsCountDate)
    }

    /**
     * This is a cold flow, so nothing runs until it is collected. If the response has no body, the
     * flow completes without emitting.
     */
    suspend fun getNotificationsCountWithCache(): Flow<Int> = flow {
        val cachedNotificationsCount = cacheService.get(NOTIFICATIONS_COUNT_CACHE, Int::class.java)
        if (cachedNotificationsCount != null && !isNotificationsCountExpired()) {
            emit(cachedNotificationsCount)
        } else {
            val response = client.getApi().getNotificationsCount()
            response.body()?.let { result ->
                cacheService.save(NOTIFICATIONS_COUNT_CACHE, result)
                lastCachedNotificationsCountDate = Date()
                cacheService.save(NOTIFICATIONS_COUNT_CACHE_DATE, lastCachedNotificationsCountDate)
                emit(result)
            }
        }
    }

    suspend fun sendNotificationClick(clickUrl: String) =
        client.getApi().sendNotificationClick(clickUrl = clickUrl)

    suspend fun getNudges() = client.getApi().getNudges()
    suspend fun setNudgeAsRead(nudgeIdOrTitle: String) = client.getApi().setNudgeAsRead(nudgeIdOrTitle)

    fun clearCache(): Boolean {
        cacheService.delete(NOTIFICATIONS_COUNT_CACHE_DATE)
        return cacheService.delete(NOTIFICATIONS_COUNT_CACHE)
    }
}
