/*
 * Holds one Post, named event, which is never null.
 */
package com.dorralia.raftr.events.raftfp

import com.dorralia.raftr.api.entities.Post

class UpdateEventPinnedEvent(val event: Post)
