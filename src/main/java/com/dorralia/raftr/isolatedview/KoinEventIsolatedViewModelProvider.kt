/*
 * A function object that resolves EventIsolatedViewViewModel through Koin in the fragment's Koin
 * scope. The view model is stored in the ViewModelStore of whatever owner the owner lambda
 * returns, and the qualifier and parameters are passed through unchanged.
 */
package com.dorralia.raftr.isolatedview

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras
import org.koin.android.ext.android.getKoinScope
import org.koin.androidx.viewmodel.resolveViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class KoinEventIsolatedViewModelProvider(
    private val fragment: Fragment,
    private val qualifier: Qualifier?,
    private val owner: () -> ViewModelStoreOwner,
    private val extrasProducer: (() -> CreationExtras)?,
    private val parameters: (() -> ParametersHolder)?
) : () -> EventIsolatedViewViewModel {
    /**
     * Creation extras come from extrasProducer when one is given, and otherwise from the
     * fragment's default creation extras; the null argument sets no key.
     */
    override fun invoke(): EventIsolatedViewViewModel = resolveViewModel(
        EventIsolatedViewViewModel::class,
        owner().viewModelStore,
        null,
        extrasProducer?.invoke() ?: fragment.defaultViewModelCreationExtras,
        qualifier,
        parameters = parameters,
        scope = fragment.getKoinScope()
        )
}
