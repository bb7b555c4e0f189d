/*
 * Koin wiring for the comments list, in which one client and one repository are shared by every
 * comments-list view model.
 */
package com.dorralia.raftr.common.di

import com.dorralia.raftr.commentsList.model.CommentsListClient
import com.dorralia.raftr.commentsList.model.CommentsListRepository
import com.dorralia.raftr.commentsList.ui.CommentsListViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

/**
 * Setting override = true lets these definitions replace existing ones for the same types instead
 * of failing when the modules load.
 */
val commentsListModule = module(override = true) {

    single { CommentsListClient() }

    single{
        CommentsListRepository(
            client = get(),
            raftRepository = get(),
            userRepository = get(),
            imagesRepository = get(),
            videosRepository = get()
        )
    }
    viewModel { CommentsListViewModel(repository = get()) }
}
