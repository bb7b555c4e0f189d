/*
 * Builds a new AlertMessageApi on every read of api, using the inherited create with the shared
 * HTTP client and Gson.
 */
package com.dorralia.raftr.importantnudge.api

import com.dorralia.raftr.api.Services
import com.dorralia.raftr.base.BaseApiClient

class AlertMessageClient : BaseApiClient() {
    val api: AlertMessageApi
        get() = Services.httpClient.let {
            create("https://api.backend.example", it, Services.gson)
            retrofit.create(AlertMessageApi::class.java)
        }
}
