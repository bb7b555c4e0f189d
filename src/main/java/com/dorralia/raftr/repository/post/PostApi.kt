/*
 * Retrofit queries on posts: events marked interested, bookmarks and pinned posts of one raft,
 * plus timely content; each flag is fixed in its path.
 */
package com.dorralia.raftr.repository.post

import com.dorralia.raftr.api.PagedResult
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.WildcardEntity
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

interface PostApi {
    @GET("/api/post/?events=1&interested=1")
    suspend fun getInterestedEvents(
        @Query("raft_id") raftPk: Int, @Query("page") page: Int, @Query("limit") limit: Int
    ): Response<PagedResult<Post>>

    @GET("/api/post/?bookmarked=1")
    suspend fun getBookmarkedPosts(
        @Query("raft_id") raftPk: Int, @Query("page") page: Int, @Query("limit") limit: Int
    ): Response<PagedResult<Post>>

    /**
     * Takes no page or limit, so only the server's default page of pinned posts is read.
     */
    @GET("/api/post/?pinned=1")
    suspend fun getRaftPinnedPosts(@Query("raft_id") raftPk: Int): Response<PagedResult<Post>>

    @GET("/api/post/timely_content/")
    suspend fun getTimelyContent(): Response<PagedResult<WildcardEntity>>
}
