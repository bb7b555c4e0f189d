package com.dorralia.raftr.common.di

import com.dorralia.raftr.home.ui.HomeViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val homeModule = module {
    // PostRepository comes from postModule, MainRepository from mainModule.
    viewModel { HomeViewModel(get(), get()) }
}
