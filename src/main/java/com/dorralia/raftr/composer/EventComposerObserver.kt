/*
 * Wraps a plain function as a LiveData Observer that forwards each changed value to it. Equality
 * and hashing are based on the wrapped function, so two observers built around the same function
 * compare equal.
 */
package com.dorralia.raftr.composer

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

class EventComposerObserver(
    private val onEventUnhandledContent: (Any) -> Unit
) : Observer<Any>, FunctionAdapter {

    override fun getFunctionDelegate(): Function<*> = onEventUnhandledContent

    // Observers wrapping the same function are treated as equal
    override fun equals(other: Any?): Boolean {
        if (other is Observer<*> && other is FunctionAdapter) {
            return getFunctionDelegate() == other.getFunctionDelegate()
        }
        return false
    }

    /**
     * Hashing the delegate keeps hashCode consistent with equals.
     */
    override fun hashCode(): Int = getFunctionDelegate().hashCode()

    override fun onChanged(value: Any) {
        onEventUnhandledContent(value)

    }

}
