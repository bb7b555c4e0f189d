/*
 * Lazily supplies RaftrData by resolving it from the Koin scope of the given component with the
 * stored qualifier and parameters. The lookup runs on every call, not at construction.
 */
package com.dorralia.raftr.fragments

import android.content.ComponentCallbacks
import com.dorralia.raftr.storage.RaftrData
import org.koin.android.ext.android.getKoinScope
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class GroupChatRaftrDataProvider(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> RaftrData {
    override fun invoke(): RaftrData {
        return callbacks.getKoinScope().get(RaftrData::class, qualifier, parameters)
    }
}
