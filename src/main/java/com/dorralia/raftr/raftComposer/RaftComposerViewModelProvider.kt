/*
 * Resolves RaftComposerViewModel through Koin each time it is invoked, using the store of whatever
 * owner() returns at that moment, the fragment's Koin scope, and the given qualifier and
 * parameters. The file opts in to Koin's internal API for these calls.
 */
@file:OptIn(org.koin.core.annotation.KoinInternalApi::class)
package com.dorralia.raftr.raftComposer

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras

import org.koin.android.ext.android.getKoinScope
import org.koin.androidx.viewmodel.resolveViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class RaftComposerViewModelProvider(
	private val fragment: Fragment,
	private val qualifier: Qualifier?,
	private val owner: () -> ViewModelStoreOwner,
	private val extrasProducer: (() -> CreationExtras)?,
	private val parameters: (() -> ParametersHolder)?
) : () -> RaftComposerViewModel {
	override fun invoke(): RaftComposerViewModel {
		val viewModelStore = owner().viewModelStore
		// Extras from the caller's producer take priority; with no producer, the fragment's
		// default creation extras are used.
		val extras = extrasProducer?.invoke() ?: fragment.defaultViewModelCreationExtras
		return resolveViewModel(
			RaftComposerViewModel::class,
			viewModelStore,
			extras = extras,
			qualifier = qualifier,
			scope = fragment.getKoinScope(),
			parameters = parameters
		)
	}
}
