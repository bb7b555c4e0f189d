/*
 * Pairs the post with an isHasEvent flag that the caller supplies.
 */
package com.dorralia.raftr.events.post

import com.dorralia.raftr.api.entities.Post

class SharePostClickedEvent(val post: Post, val isHasEvent: Boolean)
