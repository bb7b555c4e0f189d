/*
 * Carries a raft that defaults to null, so the no-argument call is valid.
 */
package com.dorralia.raftr.events.newpost

import com.dorralia.raftr.api.entities.Raft

class DialogCreateAnnouncementEvent(val raft: Raft? = null)
