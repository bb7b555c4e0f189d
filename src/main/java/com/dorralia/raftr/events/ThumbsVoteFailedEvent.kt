package com.dorralia.raftr.events

/**
 * Forwards its nullable message to the FailedEvent base class.
 */
class ThumbsVoteFailedEvent(exception: String?) : FailedEvent(exception)
