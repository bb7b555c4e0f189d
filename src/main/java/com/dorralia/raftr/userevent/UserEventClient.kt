/*
 * Builds the Retrofit UserEventApi from the shared HTTP client and Gson instance held in Services.
 */
package com.dorralia.raftr.userevent

import com.dorralia.raftr.api.Services
import com.dorralia.raftr.base.BaseApiClient

class UserEventClient : BaseApiClient() {
    fun getApi(): UserEventApi {
        val okHttpClient = Services.httpClient
        val gson = Services.gson

        // Configures the base class with this base URL, client and Gson before retrofit is read
        // below; each getApi call repeats this setup.
        super.create(
            "https://api.example",
            okHttpClient,
            gson
        )

        return retrofit.create(
            UserEventApi::class.java
        )
    }
}
