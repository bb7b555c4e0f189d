/*
 * Every parameter is nullable and defaults to null, so callers pass only what applies, usually by
 * name; receivers must read each null as not given, and Boolean? fields have three states rather
 * than two.
 */
package com.dorralia.raftr.events.home

import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.Room

class NavigationCreateClickedEvent(
    val room: Room? = null,
    val contextualFlag: Boolean? = null,
    val contextualType: String? = null,
    val contextualBookmark: Boolean? = null,
    val raft: Raft? = null,
    val resultFlag: Int? = null,
    val createContext: String? = null,
    val orderFlag: String? = null,
)
