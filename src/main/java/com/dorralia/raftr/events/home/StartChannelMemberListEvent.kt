/*
 * Carries a nullable Room together with an isAdmin flag.
 */
package com.dorralia.raftr.events.home

import com.dorralia.raftr.api.entities.Room

class StartChannelMemberListEvent(val room: Room?, val isAdmin: Boolean)
