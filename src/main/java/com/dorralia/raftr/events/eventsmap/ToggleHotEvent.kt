/*
 * Carries one immutable Boolean, hot, set at construction.
 */
package com.dorralia.raftr.events.eventsmap

class ToggleHotEvent(val hot: Boolean)
