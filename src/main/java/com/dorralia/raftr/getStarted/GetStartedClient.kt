/*
 * Configures the base API client with the shared HTTP client and Gson on every getApi call, then
 * creates the GetStartedApi Retrofit service.
 */
package com.dorralia.raftr.getStarted

import com.dorralia.raftr.api.Services
import com.dorralia.raftr.base.BaseApiClient

class GetStartedClient: BaseApiClient() {
  fun getApi(): GetStartedApi {
    val httpClient = Services.httpClient
    val gson = Services.gson
    super.create("https://restapi.example", httpClient, gson)
    return retrofit.create(GetStartedApi::class.java)
  }
}
