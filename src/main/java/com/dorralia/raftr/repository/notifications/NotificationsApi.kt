/*
 * Retrofit calls for the notification count, nudges and click reporting; sendNotificationClick has
 * no fixed path, as @Url sets the whole target at call time.
 */
package com.dorralia.raftr.repository.notifications

import com.dorralia.raftr.api.PagedResult
import com.dorralia.raftr.nudge.UserNudge
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Url

interface NotificationsApi {
    @GET("/api/notification/count/")
    suspend fun getNotificationsCount(): Response<Int>

    /** The click URL comes with the notification itself. */
    @POST
    suspend fun sendNotificationClick(@Url clickUrl: String): Response<ResponseBody>

    /**
     * Takes no page arguments, so only the page the server sends by default is read.
     */
    @GET("/api/usernudge/")
    suspend fun getNudges(): Response<PagedResult<UserNudge>>

    @POST("/api/usernudge/{id}/read/")
    suspend fun setNudgeAsRead(@Path("id") nudgeIdOrTitle: String): Response<ResponseBody>
}
