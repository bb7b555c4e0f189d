package com.dorralia.raftr.events

/**
 * Base of the failure events that carry the error message.
 */
open class FailedEvent(val exception: String?)
