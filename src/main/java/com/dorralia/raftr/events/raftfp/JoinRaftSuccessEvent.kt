/*
 * Carries one Raft that cannot be null, set at construction.
 */
package com.dorralia.raftr.events.raftfp

import com.dorralia.raftr.api.entities.Raft

class JoinRaftSuccessEvent(val raft: Raft)
