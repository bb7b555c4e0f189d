package com.dorralia.raftr.events

/**
 * Marker with no fields; it carries no address or list.
 */
class UnsubscribeFromEmailSuccessEvent
