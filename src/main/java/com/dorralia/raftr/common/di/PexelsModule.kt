/*
 * Registers Koin bindings. One shared client feeds one shared repository, and every request builds
 * a new view model from them.
 */
package com.dorralia.raftr.common.di

import com.dorralia.raftr.pexels.PexelsViewModel
import com.dorralia.raftr.repository.pexels.PexelsClient
import com.dorralia.raftr.repository.pexels.PexelsRepository
import org.koin.dsl.module

val pexelsModule = module(override = true) {
    single { PexelsClient() }
    single { PexelsRepository(client = get()) }
    // factory builds a fresh view model each time one is requested.
    factory { PexelsViewModel(repository = get()) }
}
