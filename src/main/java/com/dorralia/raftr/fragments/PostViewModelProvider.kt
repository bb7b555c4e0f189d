package com.dorralia.raftr.fragments

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras
import com.dorralia.raftr.post.PostViewModel
import org.koin.android.ext.android.getKoinScope
import org.koin.androidx.viewmodel.resolveViewModel
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * Provides consistent access to injected [PostViewModel] instances
 *
 * @property fragment Current hosting fragment
 * @property qualifier Injection [Qualifier]
 * @property owner Provider function which returns a [ViewModelStoreOwner]
 * @property extrasProducer [CreationExtras]
 * @property parameters Parameters
 */
class PostViewModelProvider(private val fragment: Fragment,
                            private val qualifier: Qualifier?,
                            private val owner: () -> ViewModelStoreOwner,
                            private val extrasProducer: (() -> CreationExtras)?,
                            private val parameters: ParametersDefinition?)
    : () -> ViewModel {

    override fun invoke(): ViewModel {
        // owner is called on each invoke, so the store may belong to a parent or activity instead
        // of this fragment.
        val vmStore = owner().viewModelStore
        // Explicit extras win; otherwise the fragment's defaults are used.
        val extras = extrasProducer?.invoke() ?: fragment.defaultViewModelCreationExtras
        val scope = fragment.getKoinScope()

        // With a null key Koin chooses the store key, so repeated calls on one store return the
        // existing model.
        return resolveViewModel(
            PostViewModel::class, vmStore, null, extras, qualifier, scope, parameters)
    }
}
