package com.dorralia.raftr.poll

import com.dorralia.raftr.api.Services
import com.dorralia.raftr.base.BaseApiClient
import com.dorralia.raftr.isolatedview.IsolatedViewApi

/** Poll votes go through the same endpoints as the isolated poll screen. */
class PollClient : BaseApiClient() {

    private val apiUrl = "https://api.backend.example"

    fun getApi(): IsolatedViewApi {
        create(apiUrl = apiUrl, httpClient = Services.httpClient, gson = Services.gson)
        return getRetrofit().create(IsolatedViewApi::class.java)
    }
}
