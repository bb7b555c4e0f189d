/*
 * Gives cross-posts the posts API, built on the shared HTTP client and Gson.
 */
package com.dorralia.raftr.composer.crosspost

import com.dorralia.raftr.api.Services
import com.dorralia.raftr.base.BaseApiClient
import com.dorralia.raftr.repository.post.PostApi

/** Cross-posts are posts, served by the posts endpoints. */
class CrossPostClient : BaseApiClient() {

    private val apiUrl = "https://restapi.example"

    fun getApi(): PostApi {
        // create runs on every getApi call, before getRetrofit is read.
        create(apiUrl = apiUrl, httpClient = Services.httpClient, gson = Services.gson)
        return getRetrofit().create(PostApi::class.java)
    }
}
