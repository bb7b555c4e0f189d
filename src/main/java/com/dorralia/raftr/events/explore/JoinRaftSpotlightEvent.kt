/*
 * Same fields as JoinByRequestRaftEvent, a raft and an Int position, in a distinct type.
 */
package com.dorralia.raftr.events.explore

import com.dorralia.raftr.api.entities.Raft

class JoinRaftSpotlightEvent(val raft: Raft, val position: Int)
