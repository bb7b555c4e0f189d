/*
 * Declares the Retrofit endpoints for event attendance lists, registration, check-in and
 * check-out, and feedback. Every call is addressed by the event's pk in the path. Responses are
 * returned as raw Response objects, so callers must check the status themselves. List endpoints
 * page with page and limit.
 */
package com.dorralia.raftr.repository.event

import com.dorralia.raftr.api.PagedResult
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.body.EventCheckInBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface EventApi {
    /**
     * Retrofit leaves out a null search parameter, so passing null lists pending users without a
     * text filter.
     */
    @GET("/api/event/{pk}/pending_users/")
    suspend fun getEventCheckInPendingUsers(
        @Path("pk") eventPk: Int, @Query("search") query: String?,
        @Query("page") page: Int, @Query("limit") limit: Int,
    ): Response<PagedResult<Profile>>

    /**
     * A null checkedInOnly drops filter_checked_in_only from the query, so the server's default
     * filtering applies.
     */
    @GET("/api/event/{pk}/attendees/")
    suspend fun getEventCheckedInUsers(
        @Path("pk") eventPk: Int, @Query("search") query: String?,
        @Query("filter_checked_in_only") checkedInOnly: Boolean?,
        @Query("page") page: Int, @Query("limit") limit: Int,
    ): Response<PagedResult<Profile>>

    /**
     * The checked-out filter is fixed in the path, and Retrofit appends search, page and limit
     * after it.
     */
    @GET("/api/event/{pk}/attendees/?filter_checked_out=true")
    suspend fun getEventCheckedOutUsers(
        @Path("pk") eventPk: Int, @Query("search") query: String?,
        @Query("page") page: Int, @Query("limit") limit: Int,
    ): Response<PagedResult<Profile>>

    @GET("/api/event/{pk}/my_checkin/")
    suspend fun getMyCheckIn(@Path("pk") eventPk: Int): Response<Profile>

    /**
     * POST registers the caller; the DELETE below uses the same path to unregister.
     */
    @POST("/api/event/{pk}/register/")
    suspend fun registerToEvent(@Path("pk") eventPk: Int): Response<ResponseBody>

    @DELETE("/api/event/{pk}/register/")
    suspend fun unregisterFromEvent(@Path("pk") eventPk: Int): Response<ResponseBody>

    /**
     * Check-in and check-out return the affected profiles as a list, not a single profile.
     */
    @POST("/api/event/{pk}/check_in/")
    suspend fun checkInEventMember(
        @Path("pk") eventPk: Int,
        @Body body: EventCheckInBody,
    ): Response<List<Profile>>

    @POST("/api/event/{pk}/check_out/")
    suspend fun checkOutEventMember(
        @Path("pk") eventPk: Int,
        @Body body: EventCheckInBody,
    ): Response<List<Profile>>

    @HTTP(path = "/api/event/{pk}/check_in/", method = "DELETE", hasBody = true)
    suspend fun removeMemberCheckIn(
        @Path("pk") eventPk: Int,
        @Body body: EventCheckInBody,
    ): Response<ResponseBody>

    @POST("/api/event/{pk}/feedback/")
    suspend fun sendEventFeedback(
        @Path("pk") eventPk: Int,
        @Body body: EventFeedbackBody,
    ): Response<ResponseBody>
}
