/*
 * Carries one non-null Raft, fixed at construction.
 */
package com.dorralia.raftr.events.home

import com.dorralia.raftr.api.entities.Raft

class StartRaftInfoScreenEvent(val raft: Raft)
