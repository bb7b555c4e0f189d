package com.dorralia.raftr.repository.listItem

import com.dorralia.raftr.api.Services
import com.dorralia.raftr.base.BaseApiClient

class ListItemClient: BaseApiClient() {
    val api: ListItemApi
        get() {
            create("https://restapi.example", Services.getHttpClient(), Services.gson)
            return retrofit.create(ListItemApi::class.java)
        }
}
