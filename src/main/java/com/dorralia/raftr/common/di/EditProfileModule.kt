/*
 * Koin module that keeps one shared EditProfileRepository, built from the injected user
 * repository, and creates a new EditProfileViewModel with it on every injection.
 */
package com.dorralia.raftr.common.di

import com.dorralia.raftr.repository.editprofile.EditProfileRepository
import com.dorralia.raftr.viewmodel.EditProfileViewModel
import org.koin.dsl.module

val editProfileModule = module {
    single {
        EditProfileRepository(userRepository = get())
    }
    factory {
        EditProfileViewModel(repository = get())
    }
}
