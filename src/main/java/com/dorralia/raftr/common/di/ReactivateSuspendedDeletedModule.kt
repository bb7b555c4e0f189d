/*
 * Koin wiring that shares one client and one repository app-wide, and builds the view model from
 * that repository.
 */
package com.dorralia.raftr.common.di

import com.dorralia.raftr.getStarted.GetStartedClient
import com.dorralia.raftr.getStarted.GetStartedRepository
import com.dorralia.raftr.suspendordelete.ReactivateSuspendedDeletedViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val reactivateSuspendedDeletedModule = module {
    single { GetStartedClient() }
    // Koin resolves each get() by its parameter type when the repository is first needed.
    single { GetStartedRepository(get(), get(), get(), get(), get()) }

    viewModel { ReactivateSuspendedDeletedViewModel(get()) }
}
