/*
 * Wraps a single non-null Raft that is read-only after construction.
 */
package com.dorralia.raftr.events.raftfp

import com.dorralia.raftr.api.entities.Raft

class OpenRaftSettingsEvent(val raft: Raft)
