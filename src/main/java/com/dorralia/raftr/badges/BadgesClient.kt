package com.dorralia.raftr.badges

import com.dorralia.raftr.api.PagedResult
import com.dorralia.raftr.api.Services
import com.dorralia.raftr.base.BaseApiClient
import com.dorralia.raftr.profile.Badge
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.Path
import retrofit2.http.Query

class BadgesClient : BaseApiClient() {
    fun getApi(): BadgesApi {
        create("https://restapi.example", Services.httpClient, Services.gson)
        return retrofit.create(BadgesApi::class.java)
    }
}

/** Badges earned, and badges still in progress, by the signed-in user or another user. */
interface BadgesApi {
    @GET("/api/user/me/badges/")
    suspend fun getMyBadges(@Query("page") page: Int, @Query("limit") limit: Int): Response<PagedResult<Badge>>

    @GET("/api/user/{pk}/badges/")
    suspend fun getUserBadges(@Path("pk") userId: String): Response<PagedResult<Badge>>

    /** visible = true leaves out the badges the user hid from the profile. */
    @GET("/api/user/me/badges/in_progress/")
    suspend fun getMyInProgressBadges(
        @Query("page") page: Int,
        @Query("limit") limit: Int,
        @Query("visible") visible: Boolean?
    ): Response<PagedResult<Badge>>

    /** Body {hidden}: hides an earned badge from the profile, or shows it again. */
    @PATCH("/api/user/me/badges/{id}/")
    suspend fun setBadgeHidden(@Path("id") id: String, @Body body: Map<String, Boolean>): Response<Badge>
}
