package com.dorralia.raftr.utils

import android.os.Handler
import android.os.Looper
import com.squareup.otto.Bus
import com.squareup.otto.ThreadEnforcer

/**
 * The app's one event bus. Events posted off the main thread are delivered on the main thread.
 */
object BusProvider {

    private val bus: Bus = object : Bus(ThreadEnforcer.ANY) {
        private val mainHandler = Handler(Looper.getMainLooper())

        override fun post(event: Any) {
            if (Looper.myLooper() == Looper.getMainLooper()) super.post(event)
            else mainHandler.post { super.post(event) }
        }
    }

    val instance: Bus
        @JvmName("instance") get() = bus

    @JvmStatic
    fun getInstance(): Bus = bus

    /** Registers [subscriber] for its @Subscribe methods; nothing is done for null. */
    @JvmStatic
    fun register(subscriber: Any?) {
        if (subscriber != null) bus.register(subscriber)
    }

    /** Unregisters [subscriber]; one that is null or not registered is left alone. */
    @JvmStatic
    fun unregister(subscriber: Any?) {
        if (subscriber == null) return
        try {
            bus.unregister(subscriber)
        } catch (e: IllegalArgumentException) {
            // not registered
        }
    }
}
