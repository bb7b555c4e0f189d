/*
 * Resolves HomeViewModel from Koin each time it is invoked, asking the owner producer for its
 * ViewModelStore, so the instance lives in whatever owner that returns, such as the host activity.
 * Extras, qualifier and parameters pass straight through to resolveViewModel, while the Koin scope
 * is always the fragment's own.
 */
@file:OptIn(org.koin.core.annotation.KoinInternalApi::class)
package com.dorralia.raftr.home.ui

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras
import org.koin.android.ext.android.getKoinScope
import org.koin.androidx.viewmodel.resolveViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class HomeFragmentSharedViewModelDefault2(
    private val fragment: Fragment,
    private val qualifier: Qualifier?,
    private val owner: () -> ViewModelStoreOwner,
    private val extrasProducer: (() -> CreationExtras?)?,
    private val parameters: (() -> ParametersHolder)?
) : Function0<HomeViewModel> {
    override fun invoke(): HomeViewModel {
        val viewModelStore = owner.invoke().viewModelStore
        // Fall back to the fragment's default extras when no producer is given or it yields none
        val extras = extrasProducer?.invoke() ?: this.fragment.defaultViewModelCreationExtras
        val koinScope = this.fragment.getKoinScope()
        // No explicit key is passed, so repeated calls against the same store get back the
        // existing instance instead of a new one.
        return resolveViewModel(
            HomeViewModel::class,
            viewModelStore,
            null,
            extras,
            this.qualifier,
            koinScope,
            this.parameters
        )
    }
}
