/*
 * Posts a UserEvent to the backend and returns the Response, whose status callers check
 * themselves.
 */
package com.dorralia.raftr.userevent

import com.dorralia.raftr.userevent.model.UserEvent
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

interface UserEventApi {
    @POST("/api/userevent/")
    suspend fun sendUserEvent(@Body userEvent: UserEvent): Response<UserEvent>
}
