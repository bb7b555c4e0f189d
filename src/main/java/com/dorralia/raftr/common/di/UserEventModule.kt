/*
 * Registers one shared UserEventClient and a singleton UserEventRepository that receives it
 * through Koin.
 */
package com.dorralia.raftr.common.di

import com.dorralia.raftr.userevent.UserEventClient
import com.dorralia.raftr.userevent.UserEventRepository
import org.koin.dsl.module

val userEventModule = module(override = true) {
    single {
        UserEventClient()
    }

    single {
        UserEventRepository(client = get())
    }

}
