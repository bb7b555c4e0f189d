package com.dorralia.raftr.events.createmessage

import com.dorralia.raftr.api.entities.Room

/**
 * Holds a room, which may be null.
 */
class RaftRoomSelectedEvent(val room: Room?)
