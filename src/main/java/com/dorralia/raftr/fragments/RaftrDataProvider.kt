package com.dorralia.raftr.fragments

import android.content.ComponentCallbacks
import com.dorralia.raftr.storage.RaftrData
import org.koin.android.ext.android.getKoinScope
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * Provides consistent access to injected [RaftrData] instances
 *
 * @property callbacks [ComponentCallbacks] of current hosting context
 * @property qualifier Injection [Qualifier]
 * @property parameters Injection parameters
 */
class RaftrDataProvider(private val callbacks: ComponentCallbacks,
                        private val qualifier: Qualifier?,
                        private val parameters: ParametersDefinition?)
    : () -> RaftrData {
    /**
     * Looks up the Koin scope of the given callbacks on every call, so the result follows that
     * scope's definition instead of being held here.
     */
    override fun invoke(): RaftrData {
        return callbacks.getKoinScope().get(clazz = RaftrData::class,
                                            qualifier = qualifier,
                                            parameters = parameters)
    }

}
