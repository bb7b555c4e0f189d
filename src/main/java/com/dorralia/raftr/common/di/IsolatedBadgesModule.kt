/*
 * Registers the isolated-badges view model; Koin resolves its single argument by type.
 */
package com.dorralia.raftr.common.di

import com.dorralia.raftr.badges.isolated.IsolatedBadgesViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val isolatedBadgesModule = module {
    viewModel { IsolatedBadgesViewModel(get()) }
}
