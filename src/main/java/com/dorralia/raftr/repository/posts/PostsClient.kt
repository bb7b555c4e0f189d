/*
 * Builds PostsApi afresh on each getApi call, after create sets up the base client with the shared
 * http client and gson. PostsRepository goes through it for the events feed and for a raft's
 * posts; the client itself keeps no state beyond the base URL.
 */
package com.dorralia.raftr.repository.posts

import com.dorralia.raftr.api.PagedResult
import com.dorralia.raftr.api.Services
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.base.BaseApiClient
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

class PostsClient : BaseApiClient() {

    private val apiUrl = "https://restapi.example"

    fun getApi(): PostsApi {
        create(apiUrl = apiUrl, httpClient = Services.httpClient, gson = Services.gson)
        return getRetrofit().create(PostsApi::class.java)
    }

    /**
     * A List query value is sent as one repeated parameter per element, e.g. raftPks [3, 7] gives
     * raft_id=3&raft_id=7.
     */
    interface PostsApi {
        /** The events feed; null filters are left out of the query. */
        @GET("/api/post/?events=1")
        suspend fun getEvents(
            @Query("since") since: String?,
            @Query("until") until: String?,
            @Query("page") page: Int?,
            @Query("public") isPublic: Int?,
            @Query("raft_id") raftPks: List<Int>?,
            @Query("topics") topicsIds: List<String>?,
            @Query("trending") trending: Int?,
            @Query("interested") interested: Int?,
            @Query("chatrooms") chatRooms: Int?,
            @Query("latitude") latitude: Double?,
            @Query("longitude") longitude: Double?,
            @Query("miles") miles: Int?,
            @Query("chatroom_id") chatRoomId: Int?,
            @Query("fallback_to_latest") fallbackToLatest: Int?
        ): Response<PagedResult<Post>>

        /**
         * Retrofit leaves a null query out of the URL, so a null search lists the raft's posts
         * unfiltered.
         */
        @GET("/api/post/")
        suspend fun getRaftPosts(
            @Query("raft_id") raftPk: Int,
            @Query("search") query: String?,
            @Query("page") page: Int,
            @Query("limit") limit: Int
        ): Response<PagedResult<Post>>
    }
}
