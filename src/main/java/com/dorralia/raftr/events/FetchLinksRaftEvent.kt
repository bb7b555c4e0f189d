package com.dorralia.raftr.events

/**
 * Holds the raft pk as an Int and an optional user pk as text.
 */
class FetchLinksRaftEvent(val raftPk: Int, val userPk: String?)
