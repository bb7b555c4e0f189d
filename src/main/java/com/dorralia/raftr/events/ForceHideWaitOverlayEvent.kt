package com.dorralia.raftr.events

/**
 * Marker class with no fields; creating one sends no values at all.
 */
class ForceHideWaitOverlayEvent
