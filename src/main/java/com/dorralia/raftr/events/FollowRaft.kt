package com.dorralia.raftr.events

/**
 * Holds only the raft pk, typed as Long rather than Int.
 */
class FollowRaft(val raftPk: Long)
