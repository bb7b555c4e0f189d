package com.dorralia.raftr.repository.messages

import com.dorralia.raftr.activities.MessageDetail
import com.dorralia.raftr.api.PagedResult
import com.dorralia.raftr.api.entities.Attachment
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.cacheservice.GsonCacheService
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import okhttp3.ResponseBody
import retrofit2.Response

class MessagesRepository(private val cacheService: GsonCacheService, private val client: MessagesClient) {
    companion object {
        private const val TOTAL_UNREAD_MESSAGES_CACHE = "total_unread_messages_cache"
        private const val TOTAL_UNREAD_MESSAGES_CACHE_DATE = "total_unread_messages_cache_date"
    }

    private val cachedDataRefreshRate = TimeUnit.SECONDS.toMillis(30)
    private var lastCachedTotalUnreadMessagedDate = cacheService.get(TOTAL_UNREAD_MESSAGES_CACHE_DATE, Date::class.java)

    // Expired when no cache date is stored or it is older than the refresh rate
    private fun isTotalUnreadMessagesCacheExpired(): Boolean {
        if (lastCachedTotalUnreadMessagedDate != null) {
            if ((Date().time - lastCachedTotalUnreadMessagedDate!!.time) > cachedDataRefreshRate) {
                return true
            }
        } else return true

        return false
    }

    fun markMessagesCacheExpired() {
        lastCachedTotalUnreadMessagedDate = null
        cacheService.save(TOTAL_UNREAD_MESSAGES_CACHE_DATE, null)
    }

    suspend fun getTotalUnreadPersonalMessagesWithCache(communityPk: Int): Flow<Int> = flow {
        val cached = cacheService.get(TOTAL_UNREAD_MESSAGES_CACHE, Int::class.java)

        if (cached != null && !isTotalUnreadMessagesCacheExpired()) {
            emit(cached)
        } else {
            val result = client.api.getTotalUnreadPersonalMessages(communityPk)
            val responseBody = result.body()

            if (responseBody != null) {
                cacheService.save(TOTAL_UNREAD_MESSAGES_CACHE, responseBody)
                lastCachedTotalUnreadMessagedDate = Date()
                cacheService.save(TOTAL_UNREAD_MESSAGES_CACHE_DATE, lastCachedTotalUnreadMessagedDate)

                emit(responseBody)
            }
        }
    }

    suspend fun getChatRoom(id: String): Response<Room> {
        return client.api.getChatRoom(id)
    }

    suspend fun markRoomViewed(roomPk: String): Response<Response<Void>> {
        return client.api.markRoomViewed(roomPk).let { if (it.isSuccessful) Response.success(it) else Response.error(it.errorBody()!!, it.raw()) }
    }

    suspend fun markConversationAsRead(pk: Int): Response<ResponseBody> {
        return client.api.markConversationAsRead(pk)
    }

    suspend fun hideDmConversation(userPk: Int): Response<ResponseBody> {
        return client.api.hideDmConversation(userPk)
    }

    suspend fun joinChannel(roomPk: String): Response<ResponseBody> {
        return client.api.joinChannel(roomPk)
    }

    suspend fun getChatRoomMedia(roomPk: String, page: Int, limit: Int = 10): Response<PagedResult<MessageDetail>> {
        return client.api.getChatRoomMedia(roomPk, page, limit)
    }

    suspend fun getChatRoomPolls(roomPk: String, page: Int, limit: Int = 10): Response<PagedResult<MessageDetail>> {
        return client.api.getChatRoomPolls(roomPk, page, limit)
    }

    suspend fun votePollOption(optionId: String): Response<ResponseBody> {
        return client.api.votePollOption(optionId)
    }

    suspend fun removePollVote(optionId: String): Response<ResponseBody> {
        return client.api.removePollVote(optionId)
    }

    suspend fun getChatMessage(messageId: String): Response<MessageDetail?> {
        return client.api.getChatMessage(messageId)
    }

    suspend fun getChatRoomEvents(
        roomPk: String,
        page: Int,
        limit: Int = 10
    ): Response<PagedResult<MessageDetail>> {
        return client.api.getChatRoomEvents(roomPk, page, limit)
    }

    suspend fun getChatRoomFiles(roomPk: String, page: Int, limit: Int = 10): Response<PagedResult<Attachment>> {
        return client.api.getChatRoomFiles(roomPk, page, limit)
    }

    suspend fun getChatRoomBookmarks(
        roomPk: String,
        page: Int,
        limit: Int = 10
    ): Response<PagedResult<MessageDetail>> {
        return client.api.getChatRoomBookmarks(roomPk, page, limit)
    }

    suspend fun getOptionVoters(optionId: String, page: Int, limit: Int = 10): Response<PagedResult<Profile>> {
        return client.api.getOptionVoters(optionId, page, limit)
    }

    fun clearCache(): Boolean {
        cacheService.delete(TOTAL_UNREAD_MESSAGES_CACHE_DATE)

        return cacheService.delete(TOTAL_UNREAD_MESSAGES_CACHE)
    }
}
