/*
 * Registers UserClient and UserRepository as Koin singletons, so every injection gets the same
 * instance.
 */
package com.dorralia.raftr.common.di

import com.dorralia.raftr.repository.user.UserClient
import com.dorralia.raftr.repository.user.UserRepository
import org.koin.dsl.module

val userModule = module(override = true) {
    single { UserClient() }
    // Both constructor arguments are resolved by type when the repository is first requested.
    single { UserRepository(get(), get()) }
}
