/*
 * Carries a Raft reference that may be null, fixed at construction.
 */
package com.dorralia.raftr.events.raftfp

import com.dorralia.raftr.api.entities.Raft

class JoinRequestCancelledEvent(val raft: Raft?)
