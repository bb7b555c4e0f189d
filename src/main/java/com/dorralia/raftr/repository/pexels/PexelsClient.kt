/*
 * Builds the Pexels API proxy: every getApi call reconfigures the base client with the Pexels URL,
 * its own HTTP client and the shared Gson.
 */
package com.dorralia.raftr.repository.pexels

import com.dorralia.raftr.api.Services
import com.dorralia.raftr.base.BaseApiClient

class PexelsClient : BaseApiClient() {

    private val apiUrl = "https://api.pexels.com/"

    fun getApi(): PexelsApi {
        create(
            apiUrl = apiUrl,
            httpClient = Services.pexelsHttpClient,
            gson = Services.gson
        )
        return getRetrofit().create(PexelsApi::class.java)
    }
}
