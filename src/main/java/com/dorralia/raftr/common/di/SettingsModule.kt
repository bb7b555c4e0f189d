/*
 * Declares a Koin module that builds the settings view model from five repositories. Each is
 * looked up by explicit type, but none is defined here, so other loaded modules must supply all
 * five.
 */
package com.dorralia.raftr.common.di

import com.dorralia.raftr.campusapp.CampusAppRepository
import com.dorralia.raftr.repository.messages.MessagesRepository
import com.dorralia.raftr.repository.notifications.NotificationsRepository
import com.dorralia.raftr.repository.post.PostRepository
import com.dorralia.raftr.repository.user.UserRepository
import com.dorralia.raftr.settings.SettingsViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

/**
 * With override set to true, these definitions replace earlier ones of the same type instead of
 * failing when Koin starts.
 */
val settingsModule = module(override = true) {
    viewModel { SettingsViewModel(
        userRepository = get<UserRepository>(),
        postRepository = get<PostRepository>(),
        notificationsRepository = get<NotificationsRepository>(),
        messagesRepository = get<MessagesRepository>(),
        campusAppRepository = get<CampusAppRepository>()
    ) }
}
