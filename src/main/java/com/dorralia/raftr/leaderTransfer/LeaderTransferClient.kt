package com.dorralia.raftr.leaderTransfer

import com.dorralia.raftr.api.PagedResult
import com.dorralia.raftr.api.Services
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.base.BaseApiClient
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/** Hands the leadership of a raft or channel to another member. */
interface LeaderTransferApi {
    /** Body: {user_id}; the caller must lead the raft, the new leader must be a member. */
    @POST("/api/raft/{pk}/transfer_leadership/")
    suspend fun transferRaftLeadership(@Path("pk") raftPk: String, @Body body: Map<String, Int>): Response<ResponseBody>

    /** Body: {user_id}; the caller must lead the channel, the new leader must be a member. */
    @POST("/api/chatroom/{pk}/transfer_leadership/")
    suspend fun transferChannelLeadership(@Path("pk") roomPk: String, @Body body: Map<String, Int>): Response<ResponseBody>

    @GET("/api/chatroom/{pk}/search_members/")
    suspend fun searchChannelMembers(
        @Path("pk") roomPk: String, @Query("search") query: String?,
        @Query("exclude_user_ids") excludeProfileIds: List<Int>?,
        @Query("page") page: Int, @Query("limit") limit: Int
    ): Response<PagedResult<Profile>>
}

class LeaderTransferClient : BaseApiClient() {
    val api: LeaderTransferApi
        get() {
            create("https://restapi.example", Services.httpClient, Services.gson)
            return retrofit.create(LeaderTransferApi::class.java)
        }
}
