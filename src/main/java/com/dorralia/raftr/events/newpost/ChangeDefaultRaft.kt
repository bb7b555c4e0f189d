/*
 * Carries a nullable raft, so null is a value receivers may get.
 */
package com.dorralia.raftr.events.newpost

import com.dorralia.raftr.api.entities.Raft

class ChangeDefaultRaft(val raft: Raft?)
