/*
 * Koin module that wires user and list-item clients and repositories as shared singletons, with a
 * composer view model built from them.
 */
package com.dorralia.raftr.common.di

import com.dorralia.raftr.composer.list.ListItemComposerRepository
import com.dorralia.raftr.composer.list.ListItemComposerViewModel
import com.dorralia.raftr.repository.listItem.ListItemClient
import com.dorralia.raftr.repository.user.UserClient
import com.dorralia.raftr.repository.user.UserRepository
import org.koin.dsl.module

val listItemModule = module {
	single { UserClient() }
	single { UserRepository(get(), get()) }
	single { ListItemClient() }
	single { ListItemComposerRepository(get(), get(), get()) }
	// factory creates a new view model on each injection, unlike the single definitions above,
	// which are shared.
	factory { ListItemComposerViewModel(get(), get()) }
}
