/*
 * Koin module chaining one shared posts client into one shared repository for post-selection view
 * models.
 */
package com.dorralia.raftr.common.di

import com.dorralia.raftr.composer.AnnouncementPostSelectionViewModel
import com.dorralia.raftr.repository.posts.PostsClient
import com.dorralia.raftr.repository.posts.PostsRepository
import org.koin.dsl.module

val postSelectionModule = module {
    single {
        PostsClient()
    }
    single {
        PostsRepository(postsClient = get<PostsClient>())
    }

    // A factory, so each injection gets a new view model.
    factory {
        AnnouncementPostSelectionViewModel(postsRepository = get<PostsRepository>())
    }
}
