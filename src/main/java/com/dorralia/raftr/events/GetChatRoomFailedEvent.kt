package com.dorralia.raftr.events

/**
 * Forwards its nullable message to FailedEvent's exception property.
 */
class GetChatRoomFailedEvent(exception: String?) : FailedEvent(exception)
