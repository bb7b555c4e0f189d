/*
 * Wraps one non-null Post that is read-only.
 */
package com.dorralia.raftr.events.sharepost

import com.dorralia.raftr.api.entities.Post

class ShareOutsideRaftrEvent(val post: Post)
