package com.dorralia.raftr.common.di

import com.dorralia.raftr.repository.posts.PostsClient
import com.dorralia.raftr.repository.posts.PostsRepository
import org.koin.dsl.module

/** One PostsRepository for the app, so every screen sees the same updated and deleted posts. */
val postsModule = module(override = true) {
    single { PostsClient() }
    single { PostsRepository(postsClient = get()) }
}
