/*
 * Carries the same adapter, post and pinPk trio as AddNoteToPinClickedEvent, with no note text.
 */
package com.dorralia.raftr.events.home

import com.dorralia.raftr.adapters.MutablePostsAdapter
import com.dorralia.raftr.api.entities.Post

class RemoveNoteFromPinClickedEvent(val adapter: MutablePostsAdapter, val post: Post, val pinPk: Int)
