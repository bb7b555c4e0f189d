package com.dorralia.raftr.common.di

import com.dorralia.raftr.importantnudge.api.AlertMessageClient
import com.dorralia.raftr.importantnudge.api.AlertMessageRepository
import org.koin.dsl.module

val alertMessageModule = module {
    // 1. Provide the Raw API Client as a Singleton
    single { AlertMessageClient() }

    // 2. Provide the Repository as a Singleton, injecting the client it needs
    single {
        // get() resolves the single client above, so every repository user shares one client
        // instance.
        AlertMessageRepository(client = get())
    }

}
