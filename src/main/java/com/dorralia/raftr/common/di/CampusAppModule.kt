/*
 * Wires the campus-app client, repository and view model, with each argument resolved by type.
 */
package com.dorralia.raftr.common.di

import com.dorralia.raftr.campusapp.CampusAppClient
import com.dorralia.raftr.campusapp.CampusAppRepository
import com.dorralia.raftr.campusapp.CampusAppViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val campusAppModule = module {
    single { CampusAppClient() }
    // Both arguments must be registered by modules loaded alongside this one.
    single { CampusAppRepository(get(), get()) }
    viewModel { CampusAppViewModel(get()) }
}
