/*
 * Resolves RaftHomeViewModel through Koin when invoked, using the view-model store of an owner
 * produced on demand and the fragment's Koin scope.
 */
package com.dorralia.raftr.rafthome

import androidx.activity.ComponentActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras
import org.koin.android.ext.android.getKoinScope
import org.koin.androidx.viewmodel.resolveViewModel
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class RaftHomeViewModelProvider(
    private val fragment: Fragment,
    private val qualifier: Qualifier?,
    private val ownerProducer: () -> ViewModelStoreOwner,
    private val extrasProducer: (() -> CreationExtras)?,
    private val parameters: (() -> ParametersHolder)?
) : Function0<RaftHomeViewModel> {

    @OptIn(KoinInternalApi::class)
    override fun invoke(): RaftHomeViewModel {
        val owner = ownerProducer.invoke()
        val viewModelStore = owner
            .viewModelStore
        // Creation extras come from the supplied producer, else from the owner's defaults when it
        // is a ComponentActivity, else from the fragment's own defaults; for example, a null
        // producer with an activity owner uses the activity's extras.
        val extras = extrasProducer?.invoke()
            ?: (owner as? ComponentActivity)?.defaultViewModelCreationExtras
            ?: fragment.defaultViewModelCreationExtras
        // Qualifier and parameters pass through unchanged.
        return resolveViewModel(
            RaftHomeViewModel::class,
            viewModelStore = viewModelStore,
            extras = extras,
            qualifier = qualifier,
            parameters = parameters,
            scope = fragment.getKoinScope()
        )
    }
}
