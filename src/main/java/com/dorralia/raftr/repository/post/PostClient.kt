/*
 * Builds the post API proxy: every getApi call reconfigures the base client with this URL, the
 * shared HTTP client and Gson.
 */
package com.dorralia.raftr.repository.post

import com.dorralia.raftr.api.Services
import com.dorralia.raftr.base.BaseApiClient

class PostClient : BaseApiClient() {

    private val apiUrl = "https://restapi.example"

    fun getApi(): PostApi {
        create(
            apiUrl = apiUrl,
            httpClient = Services.httpClient,
            gson = Services.gson
        )
        return getRetrofit().create(PostApi::class.java)
    }
}
