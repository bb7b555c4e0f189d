/*
 * Declares the Retrofit endpoints for campus app connections. One endpoint lists the connections;
 * each other endpoint puts a connection's app_id into its path and fetches that connection's
 * courses or one of its widgets. Every call is a suspend function that returns the raw Response. A
 * non-2xx status does not throw, so callers must check the status and the body themselves.
 */
package com.dorralia.raftr.campusapp

import com.dorralia.raftr.api.PagedResult
import com.google.gson.annotations.SerializedName
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Path

interface CampusAppApi {
    @GET("/api/appconnection/")
    suspend fun fetchConnections(): Response<PagedResult<AppConnection>>

    @GET("/api/appconnection/{app_id}/courses/")
    suspend fun fetchCourses(@Path("app_id") appId: String): Response<CoursesResponse>

    @GET("/api/appconnection/{app_id}/advisor_widget/")
    suspend fun fetchAdvisorWidget(@Path("app_id") appId: String): Response<AdvisorResponse>

    @GET("/api/appconnection/{app_id}/sis_widget/")
    suspend fun fetchSisWidget(@Path("app_id") appId: String): Response<SisResponse>

    @GET("/api/appconnection/{app_id}/fin_widget/")
    suspend fun fetchFinWidget(@Path("app_id") appId: String): Response<FinResponse>
}

/** The body of [CampusAppApi.fetchCourses]: `{courses: [...]}`. */
data class CoursesResponse(@SerializedName("courses") val courses: List<Course> = emptyList())
