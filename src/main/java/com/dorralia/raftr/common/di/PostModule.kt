/*
 * Registers Koin bindings for posts. A shared repository combines a Gson cache service, a client
 * and user-event tracking, and each request gets a new view model.
 */
package com.dorralia.raftr.common.di

import com.dorralia.raftr.cacheservice.GsonCacheService
import com.dorralia.raftr.post.PostViewModel
import com.dorralia.raftr.repository.post.PostClient
import com.dorralia.raftr.repository.post.PostRepository
import com.dorralia.raftr.userevent.UserEventRepository
import org.koin.dsl.module

/**
 * override = true lets these definitions replace earlier ones bound to the same type.
 */
val postModule = module(override = true) {
    single { PostClient() }
    single { PostRepository(cacheService = get<GsonCacheService>(), client = get<PostClient>(), userEventRepository = get<UserEventRepository>()) }
    factory {
        PostViewModel(repository = get())
    }
}
