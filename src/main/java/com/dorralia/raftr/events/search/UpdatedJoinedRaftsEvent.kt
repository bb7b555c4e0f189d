/*
 * Holds a non-null List of Raft named joinedRafts.
 */
package com.dorralia.raftr.events.search

import com.dorralia.raftr.api.entities.Raft

class UpdatedJoinedRaftsEvent(val joinedRafts: List<Raft>)
