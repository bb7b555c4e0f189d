package com.dorralia.raftr.events

/**
 * Forwards its nullable message to the base class as exception.
 */
class GetNotificationsCountFailedEvent(exception: String?) : FailedEvent(exception)
