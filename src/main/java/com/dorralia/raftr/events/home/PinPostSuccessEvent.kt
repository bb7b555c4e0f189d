/*
 * Carries the pinned post, which may be null.
 */
package com.dorralia.raftr.events.home

import com.dorralia.raftr.api.entities.Post

class PinPostSuccessEvent(val post: Post?)
