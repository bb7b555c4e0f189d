/*
 * Koin wiring where one shared search client feeds one shared repository, which each new
 * recent-search view model receives.
 */
package com.dorralia.raftr.common.di

import com.dorralia.raftr.recentsearches.model.RecentSearchViewModel
import com.dorralia.raftr.recentsearches.model.SearchClient
import com.dorralia.raftr.recentsearches.model.SearchRepository
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val recentSearchModule = module {
    single { SearchClient() }
    single { SearchRepository(get()) }

    // Unlike single, viewModel gives each owner its own instance.
    viewModel { RecentSearchViewModel(get()) }
}
