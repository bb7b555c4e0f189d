/*
 * Carries a single Int position; nothing here checks it against any list size.
 */
package com.dorralia.raftr.events.eventsfeed

class EventRemovedEvent(val position: Int)
