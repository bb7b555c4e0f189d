package com.dorralia.raftr.events.createmessage

import com.dorralia.raftr.api.entities.Room

/**
 * Holds a nullable room, the same shape as RaftRoomSelectedEvent.
 */
class RoomSelectedEvent(val room: Room?)
