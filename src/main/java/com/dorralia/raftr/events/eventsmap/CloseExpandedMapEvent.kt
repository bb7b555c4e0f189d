/*
 * A marker with no fields; its type alone tells the receiver what happened.
 */
package com.dorralia.raftr.events.eventsmap

class CloseExpandedMapEvent
