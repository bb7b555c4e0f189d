package com.dorralia.raftr.common.di

import com.dorralia.raftr.repository.post.PostClient
import org.koin.dsl.module

/** The reactions sheet reads who reacted through the posts API. */
val reactionsModule = module(override = true) {
    single { PostClient() }
}
