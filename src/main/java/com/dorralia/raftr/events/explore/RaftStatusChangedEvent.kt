/*
 * Carries the Raft as it stands after the change, non-null.
 */
package com.dorralia.raftr.events.explore

import com.dorralia.raftr.api.entities.Raft

class RaftStatusChangedEvent(val raft: Raft)
