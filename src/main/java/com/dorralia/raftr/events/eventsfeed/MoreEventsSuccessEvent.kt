/*
 * Wraps a nullable post list, so receivers must handle null as well as empty.
 */
package com.dorralia.raftr.events.eventsfeed

import com.dorralia.raftr.api.entities.Post

class MoreEventsSuccessEvent(val result: List<Post>?)
