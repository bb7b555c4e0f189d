/*
 * Registers singleton StreamClient and StreamRepository in Koin; the repository receives that same
 * shared client.
 */
package com.dorralia.raftr.common.di

import com.dorralia.raftr.repository.stream.StreamClient
import com.dorralia.raftr.repository.stream.StreamRepository
import org.koin.dsl.module

val streamModule = module(override = true) {
    single {
        StreamClient()
    }

    single {
        StreamRepository(get())
    }

}
