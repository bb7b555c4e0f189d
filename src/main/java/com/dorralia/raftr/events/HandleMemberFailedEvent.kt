package com.dorralia.raftr.events

/**
 * Its message, possibly null, is kept by the FailedEvent base class.
 */
class HandleMemberFailedEvent(exception: String?) : FailedEvent(exception)
