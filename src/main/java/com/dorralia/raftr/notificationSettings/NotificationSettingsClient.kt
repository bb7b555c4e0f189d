/*
 * Declares the Retrofit calls for notification settings, and a client that builds them from the
 * shared HTTP client and Gson. The calls are suspend functions that return Response, so callers
 * check the status themselves rather than catching HTTP errors. The category endpoints give the
 * preferences, and a PATCH changes one. Three paged endpoints, taking page and limit, list the
 * rafts, chat rooms and people with custom settings.
 */
package com.dorralia.raftr.notificationSettings

import com.dorralia.raftr.api.PagedResult
import com.dorralia.raftr.api.Services
import com.dorralia.raftr.api.entities.NotificationsPreference
import com.dorralia.raftr.api.entities.PreferencesCategory
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.RaftPreference
import com.dorralia.raftr.api.entities.RoomPreference
import com.dorralia.raftr.base.BaseApiClient
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.Path
import retrofit2.http.Query

class NotificationSettingsClient : BaseApiClient() {
    /**
     * Each call runs create on the base class and then builds a fresh proxy from its retrofit, so
     * create must run first.
     */
    fun getApi(): NotificationSettingsApi {
        create("https://restapi.example", Services.httpClient, Services.gson)
        return retrofit.create(NotificationSettingsApi::class.java)
    }
}

/** The user's notification preferences, by category, and the rafts, rooms and DMs set apart. */
interface NotificationSettingsApi {
    @GET("/api/preferencecategory/")
    suspend fun getPreferenceCategories(): Response<PagedResult<PreferencesCategory>>

    @GET("/api/preferencecategory/{pk}/")
    suspend fun getPreferenceCategory(@Path("pk") categoryPk: String): Response<PreferencesCategory>

    /**
     * Returns a plain list rather than a paged result.
     */
    @GET("/api/notificationpreference/")
    suspend fun getNotificationPreferences(@Query("category_id") categoryPk: Int): Response<List<NotificationsPreference>>

    /** Body: {value} and, for a mute, {muted_until}. */
    @PATCH("/api/notificationpreference/{pk}/")
    suspend fun editNotificationPreference(
        @Path("pk") preferencePk: Int,
        @Body body: Map<String, @JvmSuppressWildcards Any?>
    ): Response<NotificationsPreference>

    /**
     * The page number and page size are sent as query parameters.
     */
    @GET("/api/raftpreference/")
    suspend fun getRaftsWithCustomSettings(@Query("page") page: Int, @Query("limit") limit: Int): Response<PagedResult<RaftPreference>>

    /** type: "channel" for raft channels, "pmg" for private message groups. */
    @GET("/api/chatroompreference/")
    suspend fun getRoomsWithCustomSettings(
        @Query("type") type: String,
        @Query("page") page: Int,
        @Query("limit") limit: Int
    ): Response<PagedResult<RoomPreference>>

    /**
     * The muted filter is fixed in the path, and page and limit are added as query parameters.
     */
    @GET("/api/user/?muted_dms=1")
    suspend fun getMutedDms(@Query("page") page: Int, @Query("limit") limit: Int): Response<PagedResult<Profile>>

    /**
     * Fetches a single raft by its pk.
     */
    @GET("/api/raft/{pk}/")
    suspend fun getRaft(@Path("pk") raftPk: Int): Response<Raft>
}
