package com.dorralia.raftr.events

/**
 * The message goes to FailedEvent's exception property and may be null.
 */
class FetchPeopleFailedEvent(exception: String?) : FailedEvent(exception)
