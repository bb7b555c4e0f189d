/*
 * Registers the profile view model, built from four repositories, and the community profile view
 * model.
 */
package com.dorralia.raftr.common.di

import com.dorralia.raftr.profile.CommunityProfileViewModel
import com.dorralia.raftr.profile.ProfileViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val profileModule = module {
    viewModel {
        // Named arguments tie each repository, resolved by type from other modules, to its
        // parameter.
        ProfileViewModel(
            userRepository = get(),
            notificationsRepository = get(),
            userEventRepository = get(),
            badgesRepository = get()
        )
    }
    viewModel { CommunityProfileViewModel(get()) }
}
