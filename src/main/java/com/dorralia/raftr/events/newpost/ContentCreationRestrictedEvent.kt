/*
 * Carries the non-null Raft whose content creation is restricted.
 */
package com.dorralia.raftr.events.newpost

import com.dorralia.raftr.api.entities.Raft

class ContentCreationRestrictedEvent(val raft: Raft)
