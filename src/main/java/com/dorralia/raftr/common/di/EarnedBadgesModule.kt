/*
 * Koin module wiring the badges client into its repository, and that repository into the
 * earned-badges view model.
 */
package com.dorralia.raftr.common.di

import com.dorralia.raftr.badges.BadgesClient
import com.dorralia.raftr.badges.BadgesRepository
import com.dorralia.raftr.badges.isolated.earnedBadges.EarnedBadgesViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val earnedBadgesModule =
    module {
        @Suppress("RedundantLambdaArrow")
        single { BadgesClient() }

        @Suppress("RedundantLambdaArrow")
        single { BadgesRepository(get()) }

        // viewModel scopes each instance to the requesting ViewModelStore, so it survives
        // configuration changes while reusing the single repository.
        @Suppress("RedundantLambdaArrow")
        viewModel { EarnedBadgesViewModel(get()) }
    }
