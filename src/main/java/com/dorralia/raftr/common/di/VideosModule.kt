/*
 * Declares Koin singletons for VideosClient and VideosRepository; override = true lets these
 * replace earlier definitions of the same types.
 */
package com.dorralia.raftr.common.di

import com.dorralia.raftr.repository.videos.VideosClient
import com.dorralia.raftr.repository.videos.VideosRepository
import org.koin.dsl.module

val videosModule = module(override = true) {

    single { VideosClient()}

    single { VideosRepository(get()) }

}
