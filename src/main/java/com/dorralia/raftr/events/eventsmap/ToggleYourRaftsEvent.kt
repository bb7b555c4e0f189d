/*
 * Carries one immutable Boolean, yourRafts, set at construction.
 */
package com.dorralia.raftr.events.eventsmap

class ToggleYourRaftsEvent(val yourRafts: Boolean)
