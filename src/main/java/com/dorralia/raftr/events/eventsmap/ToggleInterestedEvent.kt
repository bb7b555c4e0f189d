/*
 * Carries one immutable Boolean, interested, set at construction.
 */
package com.dorralia.raftr.events.eventsmap

class ToggleInterestedEvent(val interested: Boolean)
