package com.dorralia.raftr.events

/**
 * The message is stored through the FailedEvent base and may be null.
 */
class GetAllMembersFailedEvent(exception: String?) : FailedEvent(exception)
