/*
 * Adapts a Kotlin function into a LiveData Observer, passing each changed value to it unchanged.
 */
package com.dorralia.raftr.home.ui

import androidx.lifecycle.Observer
import kotlin.Function
import kotlin.jvm.internal.FunctionAdapter

internal class HomeFragmentSamAndroidxLifecycleObserver(private val function: (Any?) -> Unit) :
        Observer<Any?>, FunctionAdapter {
    override fun onChanged(newValue: Any?) {
        function.invoke(newValue)
    }

    /**
     * Equality and hash both follow the wrapped function, so two adapters around the same function
     * count as one observer.
     */
    override fun equals(other: Any?): Boolean {
        if (other is Observer<*> && other is FunctionAdapter) {
            return functionDelegate == other.functionDelegate
        }
        return false
    }

    override fun getFunctionDelegate(): Function<*> = function

    override fun hashCode() = functionDelegate.hashCode()
}
