/*
 * Defers a Koin lookup behind a zero-argument function object. RaftrData is fetched from the
 * component's scope, with the stored qualifier and parameters, only when invoke runs, and every
 * call performs the lookup again.
 */
@file:OptIn(org.koin.core.annotation.KoinInternalApi::class)
package com.dorralia.raftr.activities

import android.content.ComponentCallbacks
import com.dorralia.raftr.storage.RaftrData
import kotlin.jvm.internal.Lambda
import org.koin.android.ext.android.getKoinScope
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

// Resolves RaftrData from the Koin scope of the given component when invoked.
class EmailLoginActivityInjectLambda (
    private val component : ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
): Lambda<Any?>(0), Function0<Any?> {
    override fun invoke(): Any? {
        return component.getKoinScope().get(RaftrData::class, qualifier, parameters)
    }
}
