package com.dorralia.raftr.home.ui

import com.dorralia.raftr.events.home.NavigationCreateClickedEvent
import com.dorralia.raftr.utils.BusProvider

/**
 * Posts a create-click event for the contextual post entry on the home screen.
 */
internal object HomeCreateClickedAction : () -> Unit {
    override fun invoke() {
        // Builds a fresh event on every call and posts it on the single shared bus.
        BusProvider.getInstance()
            .post(NavigationCreateClickedEvent(null, true, "contextual_post", null, null,
                401, "HOME", "home_order"))
    }
}
