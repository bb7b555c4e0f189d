/*
 * Builds a new IsolatedViewApi on every read of api, using the inherited create with the shared
 * HTTP client and Gson.
 */
package com.dorralia.raftr.isolatedview

import com.dorralia.raftr.api.Services
import com.dorralia.raftr.base.BaseApiClient

class IsolatedViewClient : BaseApiClient() {
    val api: IsolatedViewApi
        get() = Services.httpClient.let {
            create("https://api.backend.example", it, Services.gson)
            retrofit.create(IsolatedViewApi::class.java)
        }
}
