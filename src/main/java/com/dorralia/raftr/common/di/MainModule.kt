/*
 * Registers the main client, a main repository that gathers ten dependencies, and the main view
 * model over it.
 */
package com.dorralia.raftr.common.di

import com.dorralia.raftr.main.ui.MainClient
import com.dorralia.raftr.main.ui.MainRepository
import com.dorralia.raftr.main.ui.MainViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val mainModule = module {
    single { MainClient() }
    // Every repository argument resolves by type from the other loaded modules.
    single {
        // Named arguments tie each dependency to its parameter. Every one must be registered by a
        // loaded module, or Koin fails when the repository is first resolved.
        MainRepository(
            client = get(),
            postsRepository = get(),
            userRepository = get(),
            messagesRepository = get(),
            notificationsRepository = get(),
            alertMessageRepository = get(),
            campusAppRepository = get(),
            userEventRepository = get(),
            interestRepository = get(),
            imagesRepository = get()
        )
    }
    viewModel { MainViewModel(get()) }
}
