/*
 * Carries a raft and an Int position; the position is not range-checked here.
 */
package com.dorralia.raftr.events.explore

import com.dorralia.raftr.api.entities.Raft

class JoinByRequestRaftEvent(val raft: Raft, val position: Int)
