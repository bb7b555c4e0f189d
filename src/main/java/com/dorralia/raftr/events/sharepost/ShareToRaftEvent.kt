/*
 * Wraps a non-null Post, the same shape as ShareOutsideRaftrEvent.
 */
package com.dorralia.raftr.events.sharepost

import com.dorralia.raftr.api.entities.Post

class ShareToRaftEvent(val post: Post)
