/*
 * Adapts a plain function into a LiveData Observer, passing each changed value to that function
 * unchanged.
 */
package com.dorralia.raftr.fragments

import androidx.lifecycle.Observer

internal class GroupChatObserver(
    private val function: (Any?) -> Unit
) : Observer<Any?> {
    override fun onChanged(value: Any?) = function(value)

    // Observers wrapping the same function are considered equal
    override fun equals(other: Any?): Boolean =
        other is GroupChatObserver && function == other.function

    /**
     * Hashes only the wrapped function, so wrappers that are equal under equals also get equal
     * hash codes.
     */
    override fun hashCode(): Int = function.hashCode()
}
