/*
 * Wraps a plain function as a LiveData Observer. Equality and hash follow the wrapped function, so
 * two adapters around one function compare as the same observer.
 */
package com.dorralia.raftr.raftComposer

import androidx.lifecycle.Observer

class LifecycleObserverAdapter<T>(private val function: (T) -> Unit) : Observer<T> {
	override fun onChanged(value: T) {
		function.invoke(value)
	}

	// Adapters wrapping the same function are considered equal
	override fun equals(other: Any?): Boolean {
		if (other is LifecycleObserverAdapter<*>) {
			return function == other.function
		}
		return false
	}

	override fun hashCode(): Int {
		return function.hashCode()
	}
}
