/*
 * Builds an EventApi on every read of api by calling the inherited create with the shared HTTP
 * client and Gson.
 */
package com.dorralia.raftr.repository.event

import com.dorralia.raftr.api.Services
import com.dorralia.raftr.base.BaseApiClient

class EventClient : BaseApiClient() {
    val api: EventApi
        get() {
            create("https://restapi.sample.example", Services.httpClient, Services.gson)
            return retrofit.create(EventApi::class.java)
        }
}
