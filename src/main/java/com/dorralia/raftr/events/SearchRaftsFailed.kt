package com.dorralia.raftr.events

/**
 * Its message, possibly null, is stored by FailedEvent as exception.
 */
class SearchRaftsFailed(exception: String?) : FailedEvent(exception)
