/*
 * The states a post screen can receive. The only one so far is a user event returned by the
 * server.
 */
package com.dorralia.raftr.post

import com.dorralia.raftr.userevent.model.UserEvent

sealed class PostState {
    data class OnUserEventReceived(val userEvent: UserEvent) : PostState()
}
