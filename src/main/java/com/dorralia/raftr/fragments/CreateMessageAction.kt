package com.dorralia.raftr.fragments

import com.dorralia.raftr.events.home.CreateMessageEvent
import com.dorralia.raftr.utils.BusProvider

/**
 * Creates a predefined event-driven action which posts a [CreateMessageEvent]
 */
internal object CreateMessageAction : () -> Unit {
    /**
     * Each call posts a fresh CreateMessageEvent on the shared bus.
     */
    override fun invoke() {
        sendCreateMessage()
    }

    private fun sendCreateMessage() {
        BusProvider.getInstance().post(CreateMessageEvent())
    }
}
