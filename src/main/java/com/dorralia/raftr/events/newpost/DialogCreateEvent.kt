/*
 * Adds room and createContext ahead of the contextual trio; every parameter defaults to null, so
 * callers name only what they set and positional callers must keep this order.
 */
package com.dorralia.raftr.events.newpost

import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.Room

class DialogCreateEvent(
    val raft: Raft? = null,
    val room: Room? = null,
    val createContext: String? = null,
    val contextualFlag: Boolean? = null,
    val contextualType: String? = null,
    val contextualBookmark: Boolean? = null,
)
