package com.dorralia.raftr.getStarted

import com.dorralia.raftr.api.entities.LoginResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

interface GetStartedApi {
    /** Body: {email, password}; answers the session token. */
    @POST("/api/user/login/")
    suspend fun logIn(@Body body: Map<String, String>): Response<LoginResponse>

    /** Body: {email, password}; lifts a suspension or a pending deletion and answers a token. */
    @POST("/api/user/reactivate/")
    suspend fun reactivate(@Body body: Map<String, String>): Response<LoginResponse>
}
