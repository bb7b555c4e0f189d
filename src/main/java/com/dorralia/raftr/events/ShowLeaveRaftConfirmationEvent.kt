package com.dorralia.raftr.events

import com.dorralia.raftr.api.entities.Raft

/**
 * Holds the raft the confirmation is about, which cannot be null.
 */
class ShowLeaveRaftConfirmationEvent(val raft: Raft)
