/*
 * Builds the UsersApi on each getApi call, after create configures the base client with the shared
 * http client and gson.
 */
package com.dorralia.raftr.repository.user

import com.dorralia.raftr.api.Services
import com.dorralia.raftr.api.users.UsersApi
import com.dorralia.raftr.base.BaseApiClient

class UserClient : BaseApiClient() {

    private val apiUrl = "https://restapi.example"

    fun getApi(): UsersApi {
        create(apiUrl = apiUrl, httpClient = Services.httpClient, gson = Services.gson)
        return getRetrofit().create(UsersApi::class.java)
    }
}
