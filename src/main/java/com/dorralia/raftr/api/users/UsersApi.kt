/*
 * Retrofit declarations for the account, user lookup and search, persona, tooltip, notification,
 * raft and community endpoints. Each is a suspend function returning Response, so a non-2xx status
 * comes back as a Response to inspect rather than an exception, while network failures still
 * throw. The listing endpoints take page and limit queries and return PagedResult. The companion's
 * create builds the Retrofit through BaseApiClient and returns the proxy that implements this
 * interface.
 */
package com.dorralia.raftr.api.users

import com.dorralia.raftr.api.PagedResult
import com.dorralia.raftr.api.entities.CommunityProfileSettings
import com.dorralia.raftr.api.entities.ContactBody
import com.dorralia.raftr.api.entities.PassResponse
import com.dorralia.raftr.api.entities.Persona
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.Tooltip
import com.dorralia.raftr.api.entities.body.DeleteBody
import com.dorralia.raftr.api.entities.body.EditProfileData
import com.dorralia.raftr.api.entities.body.FcmTokenBody
import com.dorralia.raftr.api.entities.body.JoinCommunityBody
import com.dorralia.raftr.api.entities.login.LoginOptions
import com.dorralia.raftr.api.entities.profile.Community
import com.dorralia.raftr.base.BaseApiClient
import com.dorralia.raftr.requestToJoin.ExternalJoinRequestBody
import com.google.gson.Gson
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/** The user, session and community endpoints (coroutines). */
interface UsersApi {

    @GET("/api/user/me/")
    suspend fun fetchProfile(): Response<Profile>

    /**
     * Same path as fetchProfile. This PATCH sends the whole EditProfileData, while patchOwnProfile
     * below sends only the keys put in its map.
     */
    @PATCH("/api/user/me/")
    suspend fun updateUser(@Body data: EditProfileData): Response<Profile>

    @PATCH("/api/user/me/")
    suspend fun patchOwnProfile(@Body fields: Map<String, @JvmSuppressWildcards Any?>): Response<Profile>

    @HTTP(method = "DELETE", path = "/api/user/me/", hasBody = true)
    suspend fun delete(@Body body: DeleteBody): Response<Profile>

    @POST("/api/user/me/suspend/")
    suspend fun suspend(): Response<ResponseBody>

    @POST("/api/user/logout/")
    suspend fun logOut(): Response<Void>

    @POST("/api/user/fcm_token/")
    suspend fun updateFcmToken(@Body body: FcmTokenBody): Response<ResponseBody>

    /**
     * Takes the same body type as updateFcmToken; Void means only the status is used.
     */
    @HTTP(method = "DELETE", path = "/api/user/fcm_token/", hasBody = true)
    suspend fun deleteFcmToken(@Body body: FcmTokenBody): Response<Void>

    /**
     * The email travels as a URL-encoded query parameter.
     */
    @GET("/api/user/login_options/")
    suspend fun getLoginOptions(@Query("email") email: String): Response<LoginOptions>

    @GET("/api/user/me/google_wallet_pass/")
    suspend fun fetchGoogleWalletPass(): Response<PassResponse>

    /**
     * pk is a String here, inserted into the path with Retrofit's encoding.
     */
    @GET("/api/user/{pk}/")
    suspend fun getProfile(@Path("pk") id: String): Response<Profile>

    /**
     * POST follows and DELETE on the same path unfollows; both return a Profile.
     */
    @POST("/api/user/{pk}/follow/")
    suspend fun followUser(@Path("pk") userId: String): Response<Profile>

    @DELETE("/api/user/{pk}/follow/")
    suspend fun unFollowUser(@Path("pk") userId: String): Response<Profile>

    @POST("/api/user/{pk}/block/")
    suspend fun blockUser(@Path("pk") pk: String): Response<ResponseBody>

    /** Whom the user follows ([type] "following") or who follows them ("followers"). */
    @GET("/api/user/{pk}/followers/")
    suspend fun getFollowersAndFollowing(
        @Path("pk") userId: String, @Query("type") type: String, @Query("community_id") communityPk: Int,
        @Query("search") query: String?, @Query("page") page: Int, @Query("limit") limit: Int
    ): Response<PagedResult<Profile>>

    /**
     * searchUsers, searchUsersInCommunity and getRaftrUsers share this path and differ only in
     * their query filters. A null roomId is left out of the URL by Retrofit.
     */
    @GET("/api/user/")
    suspend fun searchUsers(
        @Query("raft_id") raftPk: Int, @Query("chatroom_id") roomId: String?, @Query("search") query: String,
        @Query("page") page: Int, @Query("limit") limit: Int
    ): Response<PagedResult<Profile>>

    @GET("/api/user/")
    suspend fun searchUsersInCommunity(
        @Query("community_id") communityPk: Int, @Query("search") query: String,
        @Query("page") page: Int, @Query("limit") limit: Int
    ): Response<PagedResult<Profile>>

    /**
     * onlyAdmins is sent as a number, so 1 gives only_admins=1.
     */
    @GET("/api/user/")
    suspend fun getRaftrUsers(
        @Query("only_admins") onlyAdmins: Int, @Query("search") query: String, @Query("community_id") communityPk: Int,
        @Query("page") page: Int, @Query("limit") limit: Int
    ): Response<PagedResult<Profile>>

    /**
     * Retrofit appends page to the fixed query, so page 2 requests /api/user/?onboarding=1&page=2.
     */
    @GET("/api/user/?onboarding=1")
    suspend fun getUsersForOnboarding(@Query("page") page: Int): Response<PagedResult<Profile>>

    @GET("/api/persona/{pk}/")
    suspend fun getPersonaDetail(@Path("pk") personaId: String): Response<Persona>

    @GET("/api/tooltip/{pk}/")
    suspend fun fetchTooltip(@Path("pk") pk: Int): Response<Tooltip>

    @POST("/api/tooltip/{pk}/viewed/")
    suspend fun markTooltipViewed(@Path("pk") pk: Int): Response<ResponseBody>

    @POST("/api/notification/mark_all_as_read/")
    suspend fun markAllAsRead(@Query("community_id") communityId: Int): Response<ResponseBody>

    @GET("/api/raft/?my_rafts=1")
    suspend fun fetchMyRafts(): Response<PagedResult<Raft>>

    @GET("/api/community/?pre_authorized=1")
    suspend fun fetchPreAuthorizedCommunities(): Response<PagedResult<Community>>

    @GET("/api/communityprofilesettings/")
    suspend fun fetchCommunitiesSettings(): Response<PagedResult<CommunityProfileSettings>>

    @GET("/api/community/{pk}/")
    suspend fun fetchCommunityDetail(@Path("pk") communityId: Int): Response<Community>

    @POST("/api/community/{pk}/set_active/")
    suspend fun changeActiveCommunity(@Path("pk") communityPk: Int): Response<ResponseBody>

    @POST("/api/community/{pk}/join/")
    suspend fun joinCommunity(@Path("pk") communityId: Int, @Body body: JoinCommunityBody): Response<ResponseBody>

    @POST("/api/community/{pk}/contact/")
    suspend fun contact(@Path("pk") communityId: Int, @Body body: ContactBody): Response<ResponseBody>

    @POST("/api/community/{pk}/external_join_request/")
    suspend fun sendExternalJoinRequest(@Path("pk") communityId: Int, @Body body: ExternalJoinRequestBody): Response<ResponseBody>

    companion object {
        /** A [UsersApi] on [baseUrl] with the given client and Gson. */
        fun create(baseUrl: String, httpClient: OkHttpClient, gson: Gson): UsersApi {
            // A fresh anonymous client per call, so BaseApiClient's reuse of a built Retrofit only
            // matters within this one call.
            val client = object : BaseApiClient() {}
            // Must come before getRetrofit(), which throws IllegalStateException while no Retrofit
            // is built.
            client.create(baseUrl, httpClient, gson)
            // Retrofit returns a proxy that turns each annotated method into an HTTP call on
            // baseUrl.
            return client.getRetrofit().create(UsersApi::class.java)
        }
    }
}
