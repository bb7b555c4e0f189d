package com.dorralia.raftr.events.raftsettings

import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.Room

/**
 * Names the raft, or the room, whose member list is shown.
 */
class ShowRestrictedMembersEvent(val raft: Raft?, val room: Room? = null) {

    val raftPk: Int? get() = raft?.pk
}
