package com.dorralia.raftr.events

import com.dorralia.raftr.api.entities.Post

/**
 * Holds a post that may be null, plus an isEvent flag.
 */
class OnShareClick(val post: Post?, val isEvent: Boolean)
