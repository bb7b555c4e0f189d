package com.dorralia.raftr.events

import com.dorralia.raftr.api.entities.Post

/**
 * Holds the changed post; the type does not allow null.
 */
class PostChangedEvent(val post: Post)
