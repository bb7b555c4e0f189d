package com.dorralia.raftr.events

/**
 * Passes its nullable message to FailedEvent's exception property.
 */
class SearchUsersFailedEvent(exception: String?) : FailedEvent(exception)
