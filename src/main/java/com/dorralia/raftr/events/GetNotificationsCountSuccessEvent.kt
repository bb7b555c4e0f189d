package com.dorralia.raftr.events

/**
 * Holds the count as a plain non-null Int.
 */
class GetNotificationsCountSuccessEvent(val count: Int)
