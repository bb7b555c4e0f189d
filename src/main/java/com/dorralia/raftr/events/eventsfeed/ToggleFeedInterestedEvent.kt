/*
 * Has the same single Boolean as eventsmap ToggleInterestedEvent, but it is a separate type.
 */
package com.dorralia.raftr.events.eventsfeed

class ToggleFeedInterestedEvent(val interested: Boolean)
