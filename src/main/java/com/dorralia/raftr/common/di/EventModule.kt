/*
 * Registers one EventClient and one EventRepository in Koin, and get() gives the repository that
 * same shared client.
 */
package com.dorralia.raftr.common.di

import com.dorralia.raftr.repository.event.EventClient
import com.dorralia.raftr.repository.event.EventRepository
import org.koin.dsl.module

val eventModule = module {
    single {
        EventClient()
    }
    single {
        EventRepository(client = get())
    }
}
