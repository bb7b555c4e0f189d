/*
 * Carries a nullable raft; room defaults to null when the caller leaves it out.
 */
package com.dorralia.raftr.events.home

import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.Room

class StartCreateChannelEvent(val raft: Raft?, val room: Room? = null)
