/*
 * Builds the composer's PostComposerViewModel through Koin, using the activity's own
 * ViewModelStore, creation extras and Koin scope, so the view model belongs to that activity. The
 * file-level opt-in allows Koin API marked internal to be used here. Qualifier and parameters are
 * passed through unchanged.
 */
@file:OptIn(org.koin.core.annotation.KoinInternalApi::class)
package com.dorralia.raftr.composer

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewmodel.CreationExtras

import org.koin.android.ext.android.getKoinScope
import org.koin.androidx.viewmodel.resolveViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class ComposerViewModelFactory(
    activity: ComponentActivity,
    private val qualifier: Qualifier?,
    private val extrasProducer: (() -> CreationExtras)?,
    private val parameters: (() -> ParametersHolder)?
) : () -> ViewModel {
    private val activity: ComponentActivity = activity

    override fun invoke(): ViewModel {
        val storeOwner = activity
        val vmStore = storeOwner.viewModelStore
        // Extras from the caller's producer take priority; with no producer, the activity's
        // default creation extras are used.
        val extras = extrasProducer?.invoke() ?: storeOwner.defaultViewModelCreationExtras
        // Resolution goes through the activity's store rather than a new one, so the view model
        // shares that store's lifetime.
        return resolveViewModel(
            PostComposerViewModel::class,
            vmStore,
            extras = extras,
            qualifier = qualifier,
            scope = storeOwner.getKoinScope(),
            parameters = parameters,
        )
    }
}
