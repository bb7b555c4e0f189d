/*
 * Wraps a non-null post list; it has the same shape as EventsReceivedEvent but is a different
 * type.
 */
package com.dorralia.raftr.events.eventsmap

import com.dorralia.raftr.api.entities.Post

class SectionPostsReceivedEvent(val posts: List<Post>)
