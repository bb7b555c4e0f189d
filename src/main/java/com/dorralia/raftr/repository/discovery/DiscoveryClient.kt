/*
 * Builds a DiscoveryApi on every read of api by calling the inherited create with the shared HTTP
 * client and Gson.
 */
package com.dorralia.raftr.repository.discovery

import com.dorralia.raftr.api.Services
import com.dorralia.raftr.base.BaseApiClient

class DiscoveryClient : BaseApiClient() {
    val api: DiscoveryApi
        get() {
            create("https://restapi.sample.example", Services.httpClient, Services.gson)
            return retrofit.create(DiscoveryApi::class.java)
        }
}
