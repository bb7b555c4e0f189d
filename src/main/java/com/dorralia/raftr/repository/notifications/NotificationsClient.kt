/*
 * Builds the notifications API proxy: every getApi call reconfigures the base client with this
 * URL, the shared HTTP client and Gson, then creates the interface.
 */
package com.dorralia.raftr.repository.notifications

import com.dorralia.raftr.api.Services
import com.dorralia.raftr.base.BaseApiClient

class NotificationsClient : BaseApiClient() {

    private val apiUrl = "https://restapi.example"

    fun getApi(): NotificationsApi {
        create(
            apiUrl = apiUrl,
            httpClient = Services.httpClient,
            gson = Services.gson
        )
        return getRetrofit().create(NotificationsApi::class.java)
    }
}
