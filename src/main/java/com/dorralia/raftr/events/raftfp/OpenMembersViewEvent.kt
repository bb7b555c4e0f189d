/*
 * Pairs a non-null Raft with a read-only isForOnline Boolean flag.
 */
package com.dorralia.raftr.events.raftfp

import com.dorralia.raftr.api.entities.Raft

class OpenMembersViewEvent(val raft: Raft, val isForOnline: Boolean)
