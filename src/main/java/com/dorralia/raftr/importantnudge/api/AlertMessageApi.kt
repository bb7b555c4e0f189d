/*
 * Declares the Retrofit endpoints for alert messages: a GET that returns a paged list, and a POST
 * that marks one message read by its id and returns it.
 */
package com.dorralia.raftr.importantnudge.api

import com.dorralia.raftr.api.PagedResult
import com.dorralia.raftr.importantnudge.model.AlertMessage
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface AlertMessageApi {
    @GET("/api/alertmessages/")
    suspend fun getAlertMessages(): Response<PagedResult<AlertMessage>>

    @POST("/api/alertmessages/{message_id}/read/")
    suspend fun markAlertAsRead(@Path("message_id") messageId: String): Response<AlertMessage>
}
