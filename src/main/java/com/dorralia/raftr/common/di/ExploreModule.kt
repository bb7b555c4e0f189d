/*
 * Binds one ExploreRepository and one ExploreViewModel in Koin; because the view model is a
 * single, every injection receives the same instance.
 */
package com.dorralia.raftr.common.di

import com.dorralia.raftr.explore.ExploreViewModel
import com.dorralia.raftr.repository.explore.ExploreRepository
import org.koin.dsl.module

val exploreModule = module {

    single {
        ExploreRepository()
    }
    single {
        ExploreViewModel(repository = get())
    }
}
