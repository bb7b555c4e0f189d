/*
 * Tracks whether the observed lifecycle owner is started, exposing the result as a flag only this
 * class can change.
 */
package com.dorralia.raftr.utils

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

class AppLifecycleObserver : DefaultLifecycleObserver {

    /**
     * True from onStart until onStop; false before the first onStart.
     */
    var isForeground = false
        private set

    override fun onStart(owner: LifecycleOwner) {
        isForeground = true
    }

    override fun onStop(owner: LifecycleOwner) {
        isForeground = false
    }
}
