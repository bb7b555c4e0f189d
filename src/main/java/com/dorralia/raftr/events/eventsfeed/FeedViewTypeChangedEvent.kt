/*
 * Carries one immutable Boolean, compactView, fixed when the event is built.
 */
package com.dorralia.raftr.events.eventsfeed

class FeedViewTypeChangedEvent(val compactView: Boolean)
