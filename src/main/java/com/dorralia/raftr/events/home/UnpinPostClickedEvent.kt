/*
 * Carries the same adapter, raft pk and post as PinPostClickedEvent, plus an isPinnedList flag set
 * by the caller.
 */
package com.dorralia.raftr.events.home

import com.dorralia.raftr.adapters.MutablePostsAdapter
import com.dorralia.raftr.api.entities.Post

class UnpinPostClickedEvent(
    val adapter: MutablePostsAdapter,
    val raftPk: String,
    val post: Post,
    val isPinnedList: Boolean,
)
