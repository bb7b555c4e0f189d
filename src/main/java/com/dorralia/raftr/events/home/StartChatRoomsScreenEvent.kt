/*
 * Carries a nullable raft and a flag for whether the request came from explore.
 */
package com.dorralia.raftr.events.home

import com.dorralia.raftr.api.entities.Raft

class StartChatRoomsScreenEvent(val raft: Raft?, val isFromExplore: Boolean)
