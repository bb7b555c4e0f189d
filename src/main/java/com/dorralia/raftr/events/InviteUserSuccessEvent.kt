package com.dorralia.raftr.events

/**
 * The raft and room ids may be null; the invited users are Int ids.
 */
class InviteUserSuccessEvent(val raftPk: String?, val roomId: String?, val invitedUsers: List<Int>)
