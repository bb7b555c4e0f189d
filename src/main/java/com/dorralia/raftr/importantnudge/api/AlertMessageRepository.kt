/*
 * Passes alert calls straight through to the client's api and returns the Retrofit responses
 * unchanged, so callers must check success and body themselves.
 */
package com.dorralia.raftr.importantnudge.api

import com.dorralia.raftr.api.PagedResult
import com.dorralia.raftr.importantnudge.model.AlertMessage
import retrofit2.Response

class AlertMessageRepository(private val client: AlertMessageClient) {

    /**
     * Gets Alert Messages in the system.
     */
    suspend fun getAlertMessages(): Response<PagedResult<AlertMessage>> {
        // Each call reads client.api, so the getter builds the service again.
        return client.api.getAlertMessages()
    }

    /**
     * Marks AlertMessage as read.
     */
    suspend fun markAlertAsRead(alertMessage: AlertMessage): Response<AlertMessage> {
        // Only the message id is sent; the other fields of the AlertMessage are ignored.
        return client.api.markAlertAsRead(alertMessage.id)
    }
}
