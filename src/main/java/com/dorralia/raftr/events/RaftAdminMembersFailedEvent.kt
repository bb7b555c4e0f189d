package com.dorralia.raftr.events

/**
 * Hands its nullable message to FailedEvent's exception property.
 */
class RaftAdminMembersFailedEvent(exception: String?) : FailedEvent(exception)
