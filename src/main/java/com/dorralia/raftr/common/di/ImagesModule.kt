/*
 * Registers one images client and one images repository, replacing earlier definitions of them.
 */
package com.dorralia.raftr.common.di

import com.dorralia.raftr.repository.images.ImagesClient
import com.dorralia.raftr.repository.images.ImagesRepository
import org.koin.dsl.module

val imagesModule = module(override = true) {
    single { ImagesClient() }
    // The explicit type names the client instead of leaving it to inference.
    single { ImagesRepository(get<ImagesClient>()) }
}
