package com.dorralia.raftr.events

/**
 * Marker without fields; it carries no error details.
 */
class SendInterestFailedEvent
