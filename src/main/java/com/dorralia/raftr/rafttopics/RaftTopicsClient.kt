/*
 * Builds a Retrofit topics API against a fixed base URL, using the shared HTTP client and Gson.
 */
package com.dorralia.raftr.rafttopics

import com.dorralia.raftr.api.Services
import com.dorralia.raftr.base.BaseApiClient

class RaftTopicsClient : BaseApiClient(){

    /**
     * Recomputed on each read.
     */
    val api: RaftTopicsApi
        get(){
            val httpClient = Services.httpClient
            val gson = Services.gson

            create("https://api.service.example", httpClient, gson)

            return retrofit.create(RaftTopicsApi::class.java)
        }
}
