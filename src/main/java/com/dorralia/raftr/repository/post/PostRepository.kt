/*
 * Fetches post lists from the API and serves timely content through a 15-minute cache. Other calls
 * pass straight to the post API or to the user event repository. Timely content is stored as a
 * JSON string and decoded with a type token. Its fetch time lives both in memory, loaded at
 * construction, and in the cache service.
 */
package com.dorralia.raftr.repository.post

import com.google.gson.Gson
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.WildcardEntity
import com.dorralia.raftr.cacheservice.GsonCacheService
import com.dorralia.raftr.userevent.UserEventRepository
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class PostRepository(
    private val cacheService: GsonCacheService,
    private val client: PostClient,
    private val userEventRepository: UserEventRepository
) {

    companion object {
        private const val TIMELY_CONTENT_CACHE = "timely_content_cache"
        private const val TIMELY_CONTENT_CACHE_DATE = "timely_content_cache_date"
    }

    /**
     * The setter rejects null with a NullPointerException. The getter stays null until a post is
     * assigned.
     */
    var post: Post? = null
        set(value) {
            value!!
            field = value
        }

    private val cachedDataRefreshRate = TimeUnit.MINUTES.toMillis(15)
    private var lastCachedTimelyContentUpdateDate: Date? =
            cacheService.get(TIMELY_CONTENT_CACHE_DATE, Date::class.java)

    /**
     * A missing timestamp means expired. Example: updated at 10:00 and checked at 10:16, the 16
     * minutes exceed 15, so the content is refetched.
     */
    private fun isTimelyContentExpired(): Boolean {
        lastCachedTimelyContentUpdateDate?.let { lastUpdate ->
            return Date().time - lastUpdate.time > cachedDataRefreshRate
        }
        return true
    }

    suspend fun fetchInterestedEvents(raftPk: Int, page: Int, limit: Int) =
            client.getApi().getInterestedEvents(raftPk, page, limit)

    suspend fun fetchBookmarkedPosts(raftPk: Int, page: Int, limit: Int) =
            client.getApi().getBookmarkedPosts(raftPk, page, limit)

    suspend fun fetchRaftPinnedPosts(raftPk: Int) =
            client.getApi().getRaftPinnedPosts(raftPk)

    /**
     * Forces a refetch on the next timely-content request while leaving the cached content in
     * place.
     */
    fun markPostCacheExpired() {
        lastCachedTimelyContentUpdateDate = null
        cacheService.save(TIMELY_CONTENT_CACHE_DATE, lastCachedTimelyContentUpdateDate)
    }

    suspend fun fetchTimelyContentWithCache(): Flow<List<WildcardEntity>?> = flow {
        val gson = Gson()
        // When nothing is cached, Gson returns null for the null string, which sends the flow to
        // the network branch.
        val cachedTimelyContentJson: String? = cacheService.get(TIMELY_CONTENT_CACHE, String::class.java)
        val cachedTimelyContent: List<WildcardEntity>? =
                gson.fromJson(cachedTimelyContentJson, WildcardListTypeToken().type)
        if (cachedTimelyContent != null && !isTimelyContentExpired()) {
            emit(cachedTimelyContent)
        } else {
            val response = client.getApi().getTimelyContent()
            // A response without a body emits nothing. Only result.result is cached and emitted.
            response.body()?.let { result ->
                val timelyContentJson = gson.toJson(result.result)
                cacheService.save(TIMELY_CONTENT_CACHE, timelyContentJson)
                // The fetch time is saved as a string in this pattern, while the in-memory time
                // stays a Date.
                val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                lastCachedTimelyContentUpdateDate = Date()
                lastCachedTimelyContentUpdateDate?.let { lastCachedTimelyContentUpdate ->
                    cacheService.save(TIMELY_CONTENT_CACHE_DATE, sdf.format(lastCachedTimelyContentUpdate))
                }
                emit(result.result)
            }
        }
    }

    fun clearCache(): Boolean {
        cacheService.delete(TIMELY_CONTENT_CACHE_DATE)
        return cacheService.delete(TIMELY_CONTENT_CACHE)
    }

    suspend fun sendUserEvent(event: String, raftId: Int?, chatroomId: Int?) =
        userEventRepository.sendUserEvent(event, raftId, chatroomId)
}
