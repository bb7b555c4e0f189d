/*
 * Exposes the composer's Retrofit API; every read of api reruns create with the shared HTTP client
 * and Gson, then builds a new PostComposerApi.
 */
package com.dorralia.raftr.composer

import com.dorralia.raftr.api.Services
import com.dorralia.raftr.base.BaseApiClient

class PostComposerClient: BaseApiClient() {
    val api: PostComposerApi
        get() {
            create("https://restapi.service.example", Services.httpClient, Services.gson)
            return getRetrofit().create(PostComposerApi::class.java)
        }
}
