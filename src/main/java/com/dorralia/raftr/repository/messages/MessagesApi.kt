/*
 * Retrofit declarations for chat: unread totals, rooms, messages filtered by kind, attachments,
 * poll votes, and channel management with join requests and notification preferences. Each method
 * suspends and returns a Retrofit Response, so the caller checks isSuccessful and reads body
 * itself. Room, message and poll option pks are Strings, while user, community, raft and
 * preference pks are Ints. Paged lists take page and limit and answer with a PagedResult.
 */
package com.dorralia.raftr.repository.messages

import com.dorralia.raftr.activities.MessageDetail
import com.dorralia.raftr.api.PagedResult
import com.dorralia.raftr.api.entities.Attachment
import com.dorralia.raftr.api.entities.ChatRoomRequest
import com.dorralia.raftr.api.entities.NotificationsPreference
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.api.entities.body.CreateChannelBody
import com.dorralia.raftr.api.entities.body.JoinPrivateChannelResponse
import com.dorralia.raftr.api.entities.body.MuteAllNotificationsData
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface MessagesApi {
    /**
     * The body is a bare number: the unread total for the given community.
     */
    @GET("/api/chatprofile/total_unread/")
    suspend fun getTotalUnreadPersonalMessages(@Query("community_id") communityPk: Int): Response<Int>

    @GET("/api/chatroom/{pk}/")
    suspend fun getChatRoom(@Path("pk") id: String): Response<Room>

    /**
     * Response<Void> carries no body to read; only the status shows success.
     */
    @POST("/api/chatroom/{pk}/viewed/")
    suspend fun markRoomViewed(@Path("pk") roomPk: String): Response<Void>

    /** [pk] is the other user's pk. */
    @POST("/api/user/{pk}/conversation_read/")
    suspend fun markConversationAsRead(@Path("pk") pk: Int): Response<ResponseBody>

    /**
     * Keyed by the other user's pk, like markConversationAsRead, not by a room pk.
     */
    @POST("/api/user/{pk}/hide_conversation/")
    suspend fun hideDmConversation(@Path("pk") userPk: Int): Response<ResponseBody>

    @POST("/api/chatroom/{pk}/join/")
    suspend fun joinChannel(@Path("pk") roomPk: String): Response<ResponseBody>

    /**
     * The fixed media=1 is kept and the Query values are appended, e.g.
     * /api/message/?media=1&chatroom_id=12&page=1&limit=20.
     */
    @GET("/api/message/?media=1")
    suspend fun getChatRoomMedia(
        @Query("chatroom_id") roomPk: String, @Query("page") page: Int, @Query("limit") limit: Int
    ): Response<PagedResult<MessageDetail>>

    /**
     * Same query as getChatRoomMedia, with polls=1 instead of media=1.
     */
    @GET("/api/message/?polls=1")
    suspend fun getChatRoomPolls(
        @Query("chatroom_id") roomPk: String, @Query("page") page: Int, @Query("limit") limit: Int
    ): Response<PagedResult<MessageDetail>>

    /**
     * Same query again, with events=1 as the fixed flag.
     */
    @GET("/api/message/?events=1")
    suspend fun getChatRoomEvents(
        @Query("chatroom_id") roomPk: String, @Query("page") page: Int, @Query("limit") limit: Int
    ): Response<PagedResult<MessageDetail>>

    /**
     * Same query again, with bookmarked=1 as the fixed flag.
     */
    @GET("/api/message/?bookmarked=1")
    suspend fun getChatRoomBookmarks(
        @Query("chatroom_id") roomPk: String, @Query("page") page: Int, @Query("limit") limit: Int
    ): Response<PagedResult<MessageDetail>>

    /**
     * Files come from the attachment endpoint, so the items are Attachment rather than
     * MessageDetail.
     */
    @GET("/api/attachment/")
    suspend fun getChatRoomFiles(
        @Query("chatroom_id") roomPk: String, @Query("page") page: Int, @Query("limit") limit: Int
    ): Response<PagedResult<Attachment>>

    /**
     * POST adds the vote, and removePollVote sends DELETE on the same path to take it back.
     */
    @POST("/api/polloption/{pk}/vote/")
    suspend fun votePollOption(@Path("pk") optionId: String): Response<ResponseBody>

    @DELETE("/api/polloption/{pk}/vote/")
    suspend fun removePollVote(@Path("pk") optionId: String): Response<ResponseBody>

    /**
     * The body type is nullable, so callers handle a missing message even when the status is a
     * success.
     */
    @GET("/api/message/{pk}/")
    suspend fun getChatMessage(@Path("pk") messageId: String): Response<MessageDetail?>

    @GET("/api/polloption/{pk}/voters/")
    suspend fun getOptionVoters(
        @Path("pk") optionId: String, @Query("page") page: Int, @Query("limit") limit: Int
    ): Response<PagedResult<Profile>>

    // Channels: create, edit, membership, mute, preferences and invitations

    @GET("/api/chatroom/")
    suspend fun getRaftChatRooms(
        @Query("raft_id") raftPk: Int, @Query("page") page: Int, @Query("limit") limit: Int
    ): Response<PagedResult<Room>>

    /**
     * joined=1 keeps only the rooms the user joined, filtered by community rather than by raft.
     */
    @GET("/api/chatroom/?joined=1")
    suspend fun getMyChatRooms(
        @Query("community_id") communityPk: Int, @Query("page") page: Int, @Query("limit") limit: Int
    ): Response<PagedResult<Room>>

    @POST("/api/chatroom/")
    suspend fun createChatRoom(@Body body: CreateChannelBody): Response<Room>

    /**
     * Shares the PATCH path with patchChatRoom, but always sends a full CreateChannelBody.
     */
    @PATCH("/api/chatroom/{pk}/")
    suspend fun editChatRoom(@Path("pk") roomPk: String, @Body body: CreateChannelBody): Response<Room>

    @PATCH("/api/chatroom/{pk}/")
    suspend fun patchChatRoom(@Path("pk") roomPk: String, @Body body: Map<String, @JvmSuppressWildcards Any?>): Response<Room>

    @DELETE("/api/chatroom/{pk}/")
    suspend fun deleteChatRoom(@Path("pk") roomPk: String): Response<ResponseBody>

    @POST("/api/chatroom/{pk}/leave/")
    suspend fun leaveChatRoom(@Path("pk") roomPk: String): Response<ResponseBody>

    @POST("/api/chatroom/{pk}/mute/")
    suspend fun muteChatRoom(@Path("pk") roomPk: String, @Body body: MuteAllNotificationsData): Response<ResponseBody>

    @DELETE("/api/chatroom/{pk}/mute/")
    suspend fun unMuteChatRoom(@Path("pk") roomPk: String): Response<ResponseBody>

    @GET("/api/chatroom/{pk}/members/")
    suspend fun getChatRoomMembers(
        @Path("pk") roomPk: String, @Query("page") page: Int, @Query("limit") limit: Int
    ): Response<PagedResult<Profile>>

    /**
     * Creates a join request instead of a membership; cancelJoinRequest deletes it through the
     * chatroomrequest resource by the request pk.
     */
    @POST("/api/chatroom/{pk}/request/")
    suspend fun joinPrivateChannel(@Path("pk") roomPk: String): Response<JoinPrivateChannelResponse>

    @DELETE("/api/chatroomrequest/{pk}/")
    suspend fun cancelJoinRequest(@Path("pk") requestPk: String): Response<ResponseBody>

    /**
     * type=join is fixed in the path, so only join requests of the room are listed.
     */
    @GET("/api/chatroomrequest/?type=join")
    suspend fun getChatRoomRequests(
        @Query("chatroom_id") roomPk: String, @Query("page") page: Int, @Query("limit") limit: Int
    ): Response<PagedResult<ChatRoomRequest>>

    /**
     * Returns every preference at once, not a page; editChannelPreference changes one entry by its
     * Int preference pk.
     */
    @GET("/api/chatroom/{pk}/preferences/")
    suspend fun getChannelPreferences(@Path("pk") roomPk: String): Response<List<NotificationsPreference>>

    /** Body: {notifications_preference, muted_until}. */
    @PATCH("/api/chatroom/{pk}/preferences/{preference}/")
    suspend fun editChannelPreference(
        @Path("pk") roomPk: String, @Path("preference") preferencePk: Int,
        @Body body: Map<String, @JvmSuppressWildcards Any?>
    ): Response<NotificationsPreference>
}
