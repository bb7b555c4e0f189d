/*
 * Declares the Retrofit endpoints the announcement composer uses: it searches a raft's tags page
 * by page, asks how many announcements remain for a date, and shares a post as an announcement.
 * Each call suspends and returns the raw Response, so the caller checks the status.
 */
package com.dorralia.raftr.composer

import com.dorralia.raftr.api.PagedResult
import com.dorralia.raftr.api.entities.Tag
import com.dorralia.raftr.api.entities.body.SharePostAnnouncementBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface AnnouncementComposerApi {
    /**
     * When slug is null, Retrofit leaves out the search parameter.
     */
    @GET("/api/tag/")
    suspend fun getTags(
        @Query("raft_id") raftPk: String,
        @Query("search") slug: String?,
        @Query("page") page: Int,
        @Query("limit") limit: Int
    ): Response<PagedResult<Tag>>

    /** How many announcements the user may still send on the day of [notificationDate]. */
    @GET("/api/announcement/remaining/")
    suspend fun getRemainingAnnouncements(
        @Query("user_id") profilePk: Int,
        @Query("notification_date") notificationDate: String
    ): Response<Int>

    @POST("/api/announcement/")
    suspend fun sharePostWithAnnouncement(@Body body: SharePostAnnouncementBody): Response<ResponseBody>
}
