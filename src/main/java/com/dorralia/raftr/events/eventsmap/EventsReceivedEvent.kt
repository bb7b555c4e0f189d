/*
 * Carries a non-null list of posts, which may still be empty.
 */
package com.dorralia.raftr.events.eventsmap

import com.dorralia.raftr.api.entities.Post

class EventsReceivedEvent(val events: List<Post>)
