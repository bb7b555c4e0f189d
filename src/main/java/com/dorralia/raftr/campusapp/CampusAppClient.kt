/*
 * Builds the campus REST service interface on the shared HTTP client and Gson.
 */
package com.dorralia.raftr.campusapp

import com.dorralia.raftr.api.Services
import com.dorralia.raftr.base.BaseApiClient

class CampusAppClient : BaseApiClient() {

    fun getApi(): CampusAppApi {
        // Runs before getRetrofit on every call to getApi.
        create(URL_BASE, Services.httpClient, Services.gson)
        return getRetrofit().create(CampusAppApi::class.java)
    }

    companion object {
        private const val URL_BASE = "https://restapi.campusapp.example"
    }
}
