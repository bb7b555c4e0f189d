package com.dorralia.raftr.events.createraft

import com.dorralia.raftr.api.entities.Raft

/**
 * Holds the created raft, which cannot be null.
 */
class CreateRaftSuccessEvent(val raft: Raft)
