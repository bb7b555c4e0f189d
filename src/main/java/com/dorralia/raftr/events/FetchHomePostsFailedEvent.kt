package com.dorralia.raftr.events

/**
 * Inherits exception from FailedEvent; the message may be null.
 */
class FetchHomePostsFailedEvent(exception: String?) : FailedEvent(exception)
