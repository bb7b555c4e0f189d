package com.dorralia.raftr.events

/**
 * Its nullable message is read through FailedEvent's exception property.
 */
class InviteUserFailedEvent(exception: String?) : FailedEvent(exception)
