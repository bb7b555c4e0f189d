package com.dorralia.raftr.events

/**
 * Inherits the nullable exception message from FailedEvent.
 */
class SendPostFailedEvent(exception: String?) : FailedEvent(exception)
