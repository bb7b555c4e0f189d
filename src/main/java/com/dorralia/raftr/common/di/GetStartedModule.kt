/*
 * Wires the get-started client, its repository and its view model, all resolved by type.
 */
package com.dorralia.raftr.common.di

import com.dorralia.raftr.getStarted.GetStartedClient
import com.dorralia.raftr.getStarted.GetStartedRepository
import com.dorralia.raftr.getStarted.GetStartedViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val getStartedModule = module {
    // One client instance, created on first request.
    single { GetStartedClient() }
    // Client, UserRepository, NotificationsRepository, AlertMessageRepository and RaftrData, by type.
    single { GetStartedRepository(get(), get(), get(), get(), get()) }
    viewModel { GetStartedViewModel(get()) }
}
