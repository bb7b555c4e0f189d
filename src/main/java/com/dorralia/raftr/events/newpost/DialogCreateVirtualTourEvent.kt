/*
 * All four parameters default to null, so DialogCreateVirtualTourEvent() is valid; the contextual
 * trio keeps the order used by the other DialogCreate events.
 */
package com.dorralia.raftr.events.newpost

import com.dorralia.raftr.api.entities.Raft

class DialogCreateVirtualTourEvent(
    val raft: Raft? = null,
    val contextualFlag: Boolean? = null,
    val contextualType: String? = null,
    val contextualBookmark: Boolean? = null,
)
