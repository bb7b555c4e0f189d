/*
 * Resolves CommentsListViewModel through Koin on each call, using the fragment's Koin scope for
 * injection. Because owner is a function, the view model store is looked up only at call time.
 */
@file:OptIn(org.koin.core.annotation.KoinInternalApi::class)
package com.dorralia.raftr.commentsList.ui

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras
import org.koin.android.ext.android.getKoinScope
import org.koin.androidx.viewmodel.resolveViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class CommentsListViewModelProvider(
    private val fragment: Fragment,
    private val qualifier: Qualifier?,
    private val owner: () -> ViewModelStoreOwner,
    private val extrasProducer: (() -> CreationExtras)?,
    private val parameters: (() -> ParametersHolder)?
) : () -> CommentsListViewModel {
    override fun invoke(): CommentsListViewModel {
        // With a null key, the view model is stored under its class's default key, so repeated
        // calls against the same store give the same instance; extrasProducer, when present,
        // overrides the fragment's default creation extras.
        return resolveViewModel<CommentsListViewModel>(
            vmClass = CommentsListViewModel::class,
            viewModelStore = owner().viewModelStore,
            key = null,
            extras = extrasProducer?.invoke() ?: fragment.defaultViewModelCreationExtras,
            qualifier = qualifier,
            scope = fragment.getKoinScope(),
            parameters = parameters
        )
    }
}
