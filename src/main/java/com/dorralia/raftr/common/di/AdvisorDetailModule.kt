package com.dorralia.raftr.common.di

import com.dorralia.raftr.campusapp.advisordetail.AdvisorDetailViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

/**
 * override = true lets these definitions replace existing ones of the same type.
 */
val advisorDetailModule = module(override = true) {
    // Register the ViewModel with all required dependencies
    viewModel { AdvisorDetailViewModel(get()) }

}
