/*
 * Koin definitions for suspending or deleting an account: one shared UserClient and
 * UserRepository, plus a SuspendDeleteAccountViewModel created fresh per request and wired to five
 * repositories resolved from the container.
 */
package com.dorralia.raftr.common.di

import com.dorralia.raftr.campusapp.CampusAppRepository
import com.dorralia.raftr.repository.messages.MessagesRepository
import com.dorralia.raftr.repository.notifications.NotificationsRepository
import com.dorralia.raftr.repository.post.PostRepository
import com.dorralia.raftr.repository.user.UserClient
import com.dorralia.raftr.repository.user.UserRepository
import com.dorralia.raftr.suspendordelete.SuspendDeleteAccountViewModel
import org.koin.dsl.module

val suspendDeleteModule = module(override = true) {
    single {
        UserClient()
    }

    single {
        UserRepository(
            cacheService = get(),
            client = get()
        )
    }

    // Factory, unlike single, builds a new view model on every injection, while its repositories
    // stay shared.
    factory {
        SuspendDeleteAccountViewModel(
            userRepository = get(),
            postRepository = get(),
            notificationsRepository = get(),
            messagesRepository = get(),
            campusAppRepository = get()
        )
    }
}
