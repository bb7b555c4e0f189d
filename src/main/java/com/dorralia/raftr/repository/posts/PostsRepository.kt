package com.dorralia.raftr.repository.posts

import com.dorralia.raftr.api.PagedResult
import com.dorralia.raftr.api.entities.Post
import retrofit2.Response
import timber.log.Timber

/**
 * Posts feeds, plus the posts changed or deleted on other screens (by pk) that the feeds apply
 * when they come back, and a flag asking the feeds to reload.
 */
class PostsRepository(private val postsClient: PostsClient) {

    private val updated = HashMap<Int, Post>()
    private val deleted = HashMap<Int, Post>()
    private var refreshFeed = false

    fun getUpdated(): MutableMap<Int, Post> = updated

    fun getDeleted(): MutableMap<Int, Post> = deleted

    fun getRefreshFeed(): Boolean = refreshFeed

    fun setRefreshFeed(refreshFeed: Boolean) {
        this.refreshFeed = refreshFeed
    }

    /** The events feed page, or null when the request fails. */
    suspend fun getEvents(
        since: String?, until: String?, page: Int?, isPublic: Int?, raftPks: List<Int>?,
        topicsIds: List<String>?, trending: Int?, interested: Int?, chatRooms: Int?,
        latitude: Double?, longitude: Double?, miles: Int?, chatRoomId: Int?, fallbackToLatest: Int?
    ): PagedResult<Post>? = try {
        postsClient.getApi().getEvents(
            since, until, page, isPublic, raftPks, topicsIds, trending, interested, chatRooms,
            latitude, longitude, miles, chatRoomId, fallbackToLatest
        ).body()
    } catch (e: Exception) {
        Timber.e(e)
        null
    }

    suspend fun getRaftPosts(raftPk: Int, query: String?, page: Int, limit: Int): Response<PagedResult<Post>> =
        postsClient.getApi().getRaftPosts(raftPk, query, page, limit)
}
