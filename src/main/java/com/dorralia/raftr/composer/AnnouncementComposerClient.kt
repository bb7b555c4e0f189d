/*
 * Each read of api calls create with the REST base URL, shared HTTP client and Gson, then builds
 * an AnnouncementComposerApi from retrofit.
 */
package com.dorralia.raftr.composer

import com.dorralia.raftr.api.Services
import com.dorralia.raftr.base.BaseApiClient

class AnnouncementComposerClient : BaseApiClient(){
    val api: AnnouncementComposerApi
        get() {
            create("https://restapi.service.example", Services.httpClient, Services.gson)
            return retrofit.create(AnnouncementComposerApi::class.java)
        }
}
