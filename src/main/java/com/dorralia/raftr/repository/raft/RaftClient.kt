/*
 * The api getter runs create and builds a new RaftApi on every access.
 */
package com.dorralia.raftr.repository.raft

import com.dorralia.raftr.api.Services
import com.dorralia.raftr.base.BaseApiClient

class RaftClient : BaseApiClient() {
    val api: RaftApi
        get() {
            create("https://restapi.example", Services.httpClient, Services.gson)
            return retrofit.create(RaftApi::class.java)
        }
}
