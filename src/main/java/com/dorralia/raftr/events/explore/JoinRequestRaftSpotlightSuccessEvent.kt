/*
 * The isCancel flag next to raft and adapterPosition lets this one type cover both the true and
 * the false case.
 */
package com.dorralia.raftr.events.explore

import com.dorralia.raftr.api.entities.Raft

class JoinRequestRaftSpotlightSuccessEvent(val raft: Raft, val adapterPosition: Int, val isCancel: Boolean)
