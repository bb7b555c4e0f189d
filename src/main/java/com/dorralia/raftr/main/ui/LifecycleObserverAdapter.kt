package com.dorralia.raftr.main.ui

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

/** Wraps a function as an [Observer]; equality and hash follow the wrapped function. */
internal class LifecycleObserverAdapter<T>(private val function: (T) -> Unit) : Observer<T>,
    FunctionAdapter {

    override fun onChanged(t: T) {
        function(t)
    }

    override fun getFunctionDelegate(): Function<*> = function

    /**
     * Any two adapters around the same function compare equal. A new wrapper therefore matches one
     * already registered.
     */
    override fun equals(other: Any?): Boolean =
        other is Observer<*> && other is FunctionAdapter &&
                getFunctionDelegate() == other.getFunctionDelegate()

    /**
     * Hashes on the same function so that it agrees with equals.
     */
    override fun hashCode(): Int = getFunctionDelegate().hashCode()

}
