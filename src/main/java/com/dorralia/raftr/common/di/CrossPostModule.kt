/*
 * Koin module wiring the cross-post client into its repository, and that repository into its view
 * model.
 */
package com.dorralia.raftr.common.di

import com.dorralia.raftr.composer.crosspost.CrossPostClient
import com.dorralia.raftr.composer.crosspost.CrossPostRepository
import com.dorralia.raftr.composer.crosspost.CrossPostViewModel
import org.koin.dsl.module

val crossPostModule = module {
        @Suppress("RedundantLambdaArrow")
        single { CrossPostClient() }
        @Suppress("RedundantLambdaArrow")
        single { CrossPostRepository(get()) }

        // Because this is a factory, every request gets a new view model, and all of them share
        // the single repository.
        @Suppress("RedundantLambdaArrow")
        factory { CrossPostViewModel(get()) }
    }
