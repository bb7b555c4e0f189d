/*
 * Wires the onboarding follow-users repository and view model and the onboarding edit-profile view
 * model.
 */
package com.dorralia.raftr.common.di

import com.dorralia.raftr.onboarding.editprofile.OnboardingEditProfileViewModel
import com.dorralia.raftr.onboarding.followusers.OnboardingFollowUsersRepository
import com.dorralia.raftr.onboarding.followusers.OnboardingFollowUsersViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val onboardingModule = module {
    // One repository instance, shared by every follow-users view model.
    single { OnboardingFollowUsersRepository(get()) }
    viewModel { OnboardingFollowUsersViewModel(get()) }
    // UserRepository and ImagesRepository, by type.
    viewModel { OnboardingEditProfileViewModel(get(), get()) }
}
