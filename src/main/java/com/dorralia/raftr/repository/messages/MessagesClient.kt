package com.dorralia.raftr.repository.messages

import com.dorralia.raftr.api.Services
import com.dorralia.raftr.base.BaseApiClient

class MessagesClient: BaseApiClient() {
    val api: MessagesApi
        get() {
            create("https://restapi.example", Services.getHttpClient(), Services.gson)
            return retrofit.create(MessagesApi::class.java)
        }
}
