/*
 * Declares the Retrofit endpoints for a post's comments: listing, posting, editing and deleting
 * them, plus reactions. Each call to getApi first configures the base client with this base URL
 * and the shared OkHttp client and Gson, then builds a new proxy from it.
 */
package com.dorralia.raftr.commentsList.model

import com.dorralia.raftr.api.PagedResult
import com.dorralia.raftr.api.Services
import com.dorralia.raftr.api.entities.PostReply
import com.dorralia.raftr.base.BaseApiClient
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/** The comments (post replies) of a post, their replies and their reactions. */
class CommentsListClient : BaseApiClient() {

    /**
     * Base URL; the endpoint paths below start with a slash and so resolve against its host.
     */
    private val apiUrl = "https://restapi.example"

    /**
     * Callers such as the repository call this once per request, so each request gets a fresh
     * proxy.
     */
    fun getApi(): CommentsListApi {
        create(apiUrl = apiUrl, httpClient = Services.httpClient, gson = Services.gson)
        return getRetrofit().create(CommentsListApi::class.java)
    }

    /**
     * The comment list and the reply list share one GET path; the post_id or reply_id query
     * parameter picks which one is returned.
     */
    interface CommentsListApi {
        /** The top-level comments of a post, oldest first. */
        @GET("/api/postreply/")
        suspend fun getComments(
            @Query("post_id") postPk: Int,
            @Query("page") page: Int,
            @Query("limit") limit: Int
        ): Response<PagedResult<PostReply>>

        /** The replies to one comment, oldest first. */
        @GET("/api/postreply/")
        suspend fun getReplies(
            @Query("reply_id") commentPk: Int,
            @Query("page") page: Int,
            @Query("limit") limit: Int
        ): Response<PagedResult<PostReply>>

        /** Body: {post_id, text, reply_id?, image_id?, video_id?}. */
        @POST("/api/postreply/")
        suspend fun postComment(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<PostReply>

        /** Body: {text, image_id, video_id}. */
        @PATCH("/api/postreply/{pk}/")
        suspend fun editComment(
            @Path("pk") commentPk: String,
            @Body body: Map<String, @JvmSuppressWildcards Any?>
        ): Response<PostReply>

        /**
         * Returns the raw body, since nothing is parsed from a delete.
         */
        @DELETE("/api/postreply/{pk}/")
        suspend fun deleteComment(@Path("pk") commentPk: String): Response<ResponseBody>

        /** Body: {reaction}. */
        @POST("/api/postreply/{pk}/react/")
        suspend fun addReaction(
            @Path("pk") commentPk: Int,
            @Body body: Map<String, @JvmSuppressWildcards Any?>
        ): Response<PostReply>

        /**
         * The reaction to remove is sent as a query parameter, because this DELETE carries no
         * body.
         */
        @DELETE("/api/postreply/{pk}/react/")
        suspend fun removeReaction(
            @Path("pk") commentPk: Int,
            @Query("reaction") reaction: String
        ): Response<PostReply>
    }
}
