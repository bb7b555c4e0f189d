/*
 * Registers the available-badges view model with Koin, which resolves its one argument by type.
 */
package com.dorralia.raftr.common.di

import com.dorralia.raftr.badges.isolated.availableBadges.AvailableBadgesViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val availableBadgesModule = module {
    viewModel { AvailableBadgesViewModel(get()) }
}
