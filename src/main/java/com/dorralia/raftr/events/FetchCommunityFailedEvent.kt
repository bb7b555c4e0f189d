package com.dorralia.raftr.events

/**
 * Passes its message up to FailedEvent, where it is read as exception.
 */
class FetchCommunityFailedEvent(exception: String?) : FailedEvent(exception)
