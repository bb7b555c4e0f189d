/*
 * Gives access to a Retrofit proxy for NotificationsTroubleshootApi, built on the shared Services
 * HTTP client and Gson.
 */
package com.dorralia.raftr.notificationtroubleshoot

import com.dorralia.raftr.api.Services
import com.dorralia.raftr.base.BaseApiClient

class NotificationsTroubleshootClient : BaseApiClient() {

    /**
     * Each read of api calls create again and returns a new proxy.
     */
    val api: NotificationsTroubleshootApi
        get() {
            val httpClient = Services.httpClient
            val gson = Services.gson
            create(
                    "https://restapi.example",
                    httpClient,
                    gson
            )
            return retrofit.create(NotificationsTroubleshootApi::class.java)
        }
}
