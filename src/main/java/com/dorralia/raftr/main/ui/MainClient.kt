/*
 * Builds the MainApi service, running create with the shared HTTP client and Gson on every getApi
 * call.
 */
package com.dorralia.raftr.main.ui

import com.dorralia.raftr.api.Services
import com.dorralia.raftr.base.BaseApiClient

class MainClient : BaseApiClient() {
    fun getApi(): MainApi {
        create("https://restapi.example", Services.httpClient, Services.gson)
        return retrofit.create(MainApi::class.java)
    }
}
