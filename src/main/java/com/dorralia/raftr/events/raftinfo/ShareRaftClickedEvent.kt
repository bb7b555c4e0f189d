/*
 * Wraps one non-null Raft that is fixed at construction.
 */
package com.dorralia.raftr.events.raftinfo

import com.dorralia.raftr.api.entities.Raft

class ShareRaftClickedEvent(val raft: Raft)
