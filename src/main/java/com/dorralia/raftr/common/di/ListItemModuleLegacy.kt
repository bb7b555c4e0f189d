/*
 * Koin module that provides the list-item client, repository and Android view model.
 */
package com.dorralia.raftr.common.di

import com.dorralia.raftr.listItem.ListItemViewModel
import com.dorralia.raftr.repository.listItem.ListItemClient
import com.dorralia.raftr.repository.listItem.ListItemRepository
import com.dorralia.raftr.repository.post.PostRepository
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

/**
 * override = true lets these definitions replace earlier ones of the same type, such as
 * ListItemClient, when both modules are loaded.
 */
val listItemModuleLegacy = module(override = true) {
	single { ListItemClient() }
	single { ListItemRepository(get()) }
	viewModel { ListItemViewModel(get<PostRepository>(), get<ListItemRepository>()) }
}
