/*
 * Posts a new CreateMessageEvent on the shared bus each time it is invoked.
 */
package com.dorralia.raftr.rafthome

import com.dorralia.raftr.events.home.CreateMessageEvent
import com.dorralia.raftr.utils.BusProvider

internal object ContextualCreateMessageAction : Function0<Unit> {
    override fun invoke() {
        BusProvider.getInstance().post(CreateMessageEvent())
    }
}
