package com.dorralia.raftr.events

/**
 * Marker with no data; the receiver tells it apart only by its class.
 */
class NoInternetConnectionEvent
