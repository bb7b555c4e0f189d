package com.dorralia.raftr.events

/**
 * Stores its nullable message through the FailedEvent base class.
 */
class ShortUrlFailedEvent(exception: String?) : FailedEvent(exception)
