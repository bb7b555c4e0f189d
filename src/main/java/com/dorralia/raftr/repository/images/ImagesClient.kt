package com.dorralia.raftr.repository.images

import com.dorralia.raftr.api.Services
import com.dorralia.raftr.base.BaseApiClient

class ImagesClient: BaseApiClient() {
    val api: ImagesApi
        get() {
            create("https://restapi.example", Services.getHttpClient(), Services.gson)
            return retrofit.create(ImagesApi::class.java)
        }
}
