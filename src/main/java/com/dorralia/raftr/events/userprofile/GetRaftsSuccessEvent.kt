/*
 * Carries a non-null List of Raft that is read-only.
 */
package com.dorralia.raftr.events.userprofile

import com.dorralia.raftr.api.entities.Raft

class GetRaftsSuccessEvent(val rafts: List<Raft>)
