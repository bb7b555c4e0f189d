/*
 * Builds the SearchApi service from the shared HTTP client and Gson.
 */
package com.dorralia.raftr.recentsearches.model

import com.google.gson.Gson
import com.dorralia.raftr.api.Services
import com.dorralia.raftr.base.BaseApiClient
import okhttp3.OkHttpClient

class SearchClient: BaseApiClient() {

    /**
     * Runs on every access, rebuilding Retrofit before creating the service.
     */
    val api: SearchApi
        get() {
            val httpClient: OkHttpClient = Services.httpClient
            val gson: Gson = Services.gson
            create("https://restapi.app.example", httpClient, gson)

            return retrofit.create(SearchApi::class.java)
        }
}
