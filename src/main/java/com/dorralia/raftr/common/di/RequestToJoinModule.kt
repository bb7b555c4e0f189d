/*
 * Registers a Koin module with one shared user client and user repository, plus a request-to-join
 * view model that receives a single injected dependency.
 */
package com.dorralia.raftr.common.di

import com.dorralia.raftr.repository.user.UserClient
import com.dorralia.raftr.repository.user.UserRepository
import com.dorralia.raftr.requestToJoin.RequestToJoinViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val requestToJoinModule = module(override = true) {
    single { UserClient() }
    // Koin resolves both constructor arguments by type from its graph when the repository is first
    // requested.
    single { UserRepository(get(), get()) }
    viewModel { RequestToJoinViewModel(get()) }
}
