/*
 * createContext comes second, before the contextual trio, so positional callers must keep that
 * order; every parameter defaults to null.
 */
package com.dorralia.raftr.events.newpost

import com.dorralia.raftr.api.entities.Raft

class DialogCreatePollEvent(
    val raft: Raft? = null,
    val createContext: String? = null,
    val contextualFlag: Boolean? = null,
    val contextualType: String? = null,
    val contextualBookmark: Boolean? = null,
)
