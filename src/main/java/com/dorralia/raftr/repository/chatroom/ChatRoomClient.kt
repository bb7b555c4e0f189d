/*
 * Supplies a MessagesApi for channel calls, building the proxy again each time getApi is called.
 */
package com.dorralia.raftr.repository.chatroom

import com.dorralia.raftr.api.Services
import com.dorralia.raftr.base.BaseApiClient
import com.dorralia.raftr.repository.messages.MessagesApi

/** Chat rooms are served by the messages endpoints. */
class ChatRoomClient : BaseApiClient() {

    private val apiUrl = "https://restapi.example"

    fun getApi(): MessagesApi {
        // Calls create with the shared Services http client and gson on every call, then
        // getRetrofit builds the interface.
        create(apiUrl = apiUrl, httpClient = Services.httpClient, gson = Services.gson)
        return getRetrofit().create(MessagesApi::class.java)
    }
}
