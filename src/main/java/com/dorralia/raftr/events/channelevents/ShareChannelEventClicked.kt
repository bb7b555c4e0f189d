package com.dorralia.raftr.events.channelevents

import com.dorralia.raftr.api.entities.Post

/**
 * Holds the post to share, which cannot be null.
 */
class ShareChannelEventClicked(val post: Post)
