/*
 * Carries the raft together with the adapterPosition it was shown at.
 */
package com.dorralia.raftr.events.explore

import com.dorralia.raftr.api.entities.Raft

class JoinRaftSpotlightSuccessEvent(val raft: Raft, val adapterPosition: Int)
