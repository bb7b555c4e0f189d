/*
 * Koin module that builds one shared friends repository on a users API client from the shared
 * Services, and gives each request a new view model.
 */
package com.dorralia.raftr.common.di

import com.dorralia.raftr.allFriends.AllFriendsViewModel
import com.dorralia.raftr.api.Services
import com.dorralia.raftr.api.users.UsersApi
import com.dorralia.raftr.repository.AllFriendsRepository
import org.koin.dsl.module

/**
 * override = true lets these definitions replace earlier ones of the same type.
 */
val allFriendsModule = module(override = true) {

    single {
        AllFriendsRepository(
            UsersApi.create(
                baseUrl = "https://restapi.example",
                httpClient = Services.httpClient,
                gson = Services.gson
            )
        )
    }

    factory {
        AllFriendsViewModel(get<AllFriendsRepository>())
    }
}
