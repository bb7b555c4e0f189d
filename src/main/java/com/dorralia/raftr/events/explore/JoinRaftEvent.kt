/*
 * Carries only the raft, with no list position attached.
 */
package com.dorralia.raftr.events.explore

import com.dorralia.raftr.api.entities.Raft

class JoinRaftEvent(val raft: Raft)
