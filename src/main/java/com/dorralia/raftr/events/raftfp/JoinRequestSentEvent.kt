/*
 * Holds a nullable Raft, the same shape as JoinRequestCancelledEvent.
 */
package com.dorralia.raftr.events.raftfp

import com.dorralia.raftr.api.entities.Raft

class JoinRequestSentEvent(val raft: Raft?)
