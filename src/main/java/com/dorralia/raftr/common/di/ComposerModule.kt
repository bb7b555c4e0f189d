/*
 * Wires the post and announcement composers into Koin: clients and repositories are single shared
 * instances, and each view model request builds a new one over the shared repository.
 */
package com.dorralia.raftr.common.di

import com.dorralia.raftr.composer.AnnouncementComposerClient
import com.dorralia.raftr.composer.AnnouncementComposerRepository
import com.dorralia.raftr.composer.AnnouncementComposerViewModel
import com.dorralia.raftr.composer.PostComposerClient
import com.dorralia.raftr.composer.PostComposerRepository
import com.dorralia.raftr.composer.PostComposerViewModel
import org.koin.dsl.module

val composerModule = module {
    single { PostComposerClient() }
    // Each get() is resolved by parameter type on first request, so a missing binding fails only
    // then.
    single { PostComposerRepository(get(), get(), get(), get(), get()) }
    // factory, unlike single, creates a new view model on every injection.
    factory { PostComposerViewModel(get()) }

    single { AnnouncementComposerClient() }
    single { AnnouncementComposerRepository(get(), get()) }
    factory { AnnouncementComposerViewModel(get()) }
}
