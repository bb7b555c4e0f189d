/*
 * Retrofit declarations for the main screen's post, pin, poll, raft, chat-room, short-URL and
 * email requests. Each one is a suspend function returning Response, so an HTTP error comes back
 * as a Response rather than a thrown exception. MainViewModel wraps each call in raftrCall.
 * MainClient builds the implementation, and MainRepository exposes it as api.
 */
package com.dorralia.raftr.main.ui

import com.dorralia.raftr.activities.Reactions
import com.dorralia.raftr.api.PagedResult
import com.dorralia.raftr.api.entities.Pin
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.api.entities.ShortUrlResult
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/** The post, raft and link actions the main screen runs for every feed. */
interface MainApi {
    @GET("/api/post/{pk}/")
    suspend fun getPost(@Path("pk") postPk: String): Response<Post>

    /**
     * Deletes the whole post. Success may come with or without a body, and MainViewModel treats
     * both as done.
     */
    @DELETE("/api/post/{pk}/")
    suspend fun deletePost(@Path("pk") postPk: String): Response<ResponseBody>

    /** Takes a crossposted copy out of one raft; the original stays. */
    @DELETE("/api/post/{pk}/crosspost/{raft_pk}/")
    suspend fun removeCrossPost(@Path("pk") postPk: Int, @Path("raft_pk") raftPk: Int): Response<ResponseBody>

    /**
     * Bookmarking is a POST and unbookmarking a DELETE on the same path. Both take the pk as a
     * String, as getPost does.
     */
    @POST("/api/post/{pk}/bookmark/")
    suspend fun bookmarkPost(@Path("pk") postPk: String): Response<ResponseBody>

    @DELETE("/api/post/{pk}/bookmark/")
    suspend fun removeBookmarkPost(@Path("pk") postPk: String): Response<ResponseBody>

    /** Body: {reaction}. */
    @POST("/api/post/{pk}/react/")
    suspend fun reactToPost(@Path("pk") postPk: Int, @Body body: Map<String, String>): Response<Reactions>

    /**
     * Removes reactions by the group given as a query parameter, not by emoji. The returned
     * Reactions carry the updated counts, which MainViewModel copies onto the post.
     */
    @DELETE("/api/post/{pk}/react/")
    suspend fun removePostReaction(@Path("pk") postPk: Int, @Query("group") group: String): Response<Reactions>

    /** Body: {post_id, raft_id}. */
    @POST("/api/pin/")
    suspend fun pinPost(@Body body: Map<String, Int>): Response<Pin>

    /**
     * Takes the pin's own pk, not the post's; MainViewModel finds it in post.pins by raft.
     */
    @DELETE("/api/pin/{pk}/")
    suspend fun unpinPost(@Path("pk") pinPk: Int): Response<ResponseBody>

    /** Body: {comment}; a null comment removes the note. */
    @PATCH("/api/pin/{pk}/")
    suspend fun updatePinNote(@Path("pk") pinPk: Int, @Body body: Map<String, String?>): Response<Pin>

    /** Body: {text, image}; answers 409 when the same option is already pending. */
    @POST("/api/poll/{pk}/custom_option/")
    suspend fun addCustomOption(@Path("pk") pollPk: Long, @Body body: Map<String, String?>): Response<ResponseBody>

    @GET("/api/raft/{pk}/")
    suspend fun getRaft(@Path("pk") raftPk: Int): Response<Raft>

    /**
     * joinRaft takes the pk as a String, while getRaft and requestToJoinRaft take an Int.
     */
    @POST("/api/raft/{pk}/join/")
    suspend fun joinRaft(@Path("pk") raftPk: String): Response<Raft>

    /** Body: {message}. */
    @POST("/api/raft/{pk}/request/")
    suspend fun requestToJoinRaft(@Path("pk") raftPk: Int, @Body body: Map<String, String>): Response<ResponseBody>

    /**
     * Retrofit appends page and limit after the fixed filter, e.g.
     * /api/raft/?my_rafts=1&page=2&limit=50.
     */
    @GET("/api/raft/?my_rafts=1")
    suspend fun getMyRafts(@Query("page") page: Int, @Query("limit") limit: Int): Response<PagedResult<Raft>>

    /**
     * MainViewModel asks for limit 1 and reads only the count.
     */
    @GET("/api/raft/?exclude_member_rafts=1")
    suspend fun getNonMemberRafts(@Query("limit") limit: Int): Response<PagedResult<Raft>>

    /** Channels and conversations the user is invited to and has not answered. */
    @GET("/api/chatroom/?pending_invites=1")
    suspend fun getPendingInvites(@Query("limit") limit: Int): Response<PagedResult<Room>>

    /** Body: {url}. */
    @POST("/api/shorturl/")
    suspend fun postShortUrl(@Body body: Map<String, String>): Response<ShortUrlResult>

    @GET("/api/shorturl/{key}/")
    suspend fun getExtendedUrl(@Path("key") key: String): Response<ShortUrlResult>

    @POST("/api/user/me/unsubscribe_email/")
    suspend fun unsubscribeFromEmail(): Response<ResponseBody>
}
