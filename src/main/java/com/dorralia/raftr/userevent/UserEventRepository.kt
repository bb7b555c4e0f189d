/*
 * Sends one user event to the server through the Retrofit API and returns the raw Retrofit
 * response.
 */
package com.dorralia.raftr.userevent

import com.dorralia.raftr.userevent.model.UserEvent
import retrofit2.Response

class UserEventRepository(private val client: UserEventClient) {

    /**
     * The second UserEvent argument is always null, raftId and chatroomId may each be null, and a
     * fresh API is fetched on every call.
     */
    suspend fun sendUserEvent(event: String, raftId: Int?, chatroomId: Int?): Response<UserEvent> =
        client.getApi().sendUserEvent(
            UserEvent(
                event,
                null,
                raftId,
                chatroomId
            )
        )

}
