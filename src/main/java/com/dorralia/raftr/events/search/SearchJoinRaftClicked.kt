/*
 * Wraps one non-null Raft that is read-only.
 */
package com.dorralia.raftr.events.search

import com.dorralia.raftr.api.entities.Raft

class SearchJoinRaftClicked(val raft: Raft)
