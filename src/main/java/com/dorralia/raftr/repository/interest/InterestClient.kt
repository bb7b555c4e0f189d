package com.dorralia.raftr.repository.interest

import com.dorralia.raftr.api.Services
import com.dorralia.raftr.base.BaseApiClient

class InterestClient: BaseApiClient() {
    val api: InterestApi
        get() {
            create("https://restapi.example", Services.getHttpClient(), Services.gson)
            return retrofit.create(InterestApi::class.java)
        }
}
