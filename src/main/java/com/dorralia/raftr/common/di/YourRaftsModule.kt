/*
 * Binds YourRaftsViewModel through Koin's Android viewModel DSL, resolving its one constructor
 * argument by type.
 */
package com.dorralia.raftr.common.di

import com.dorralia.raftr.yourRafts.YourRaftsViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val yourRaftsModule = module(override = true) {
    viewModel { YourRaftsViewModel(get()) }
}
