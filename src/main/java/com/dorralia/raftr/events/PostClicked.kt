package com.dorralia.raftr.events

import com.dorralia.raftr.api.entities.Post

/**
 * Keeps the post; showCheckIn is accepted but not stored.
 */
class PostClicked(val post: Post, showCheckIn: Boolean)
