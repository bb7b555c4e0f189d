/*
 * Carries a non-null list of Raft entries, which may be empty.
 */
package com.dorralia.raftr.events.explore

import com.dorralia.raftr.api.entities.Raft

class SectionRaftsReceivedEvent(val rafts: List<Raft>)
