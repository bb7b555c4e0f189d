/*
 * Has the same single Boolean as eventsmap ToggleHotEvent, but it is a separate type.
 */
package com.dorralia.raftr.events.eventsfeed

class ToggleFeedHotEvent(val hot: Boolean)
