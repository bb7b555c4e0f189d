package com.dorralia.raftr.events

import com.dorralia.raftr.api.entities.Room

/**
 * Holds the room, which can never be null.
 */
class NavigateChannelNotMemberEvent(val room: Room)
