package com.dorralia.raftr.events.home

import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.api.entities.body.CreateRaftBody

class StartInvitePeopleEvent(
    val raftPk: Int?,
    val raftName: String?,
    val roomId: String?,
    val roomName: String?,
    val isInvite: Boolean,
    val communityPk: Int?,
    val profile: Profile?,
    val body: CreateRaftBody?,
    val room: Room?,
    val raft: Raft?,
) {
    /** Invites people to the raft that [body] is about to create. */
    constructor(body: CreateRaftBody?) :
        this(null, null, null, null, true, null, null, body, null, null)

    /** Invites people to a chat room. */
    constructor(profile: Profile?, roomId: String?, roomName: String?, isInvite: Boolean, room: Room?) :
        this(null, null, roomId, roomName, isInvite, null, profile, null, room, null)

    /** Invites people to a raft of the community. */
    constructor(
        isInvite: Boolean,
        raftPk: Int?,
        raftName: String?,
        communityPk: Int?,
        profile: Profile?,
        raft: Raft?,
    ) : this(raftPk, raftName, null, null, isInvite, communityPk, profile, null, null, raft)
}
