package com.dorralia.raftr.events

import com.dorralia.raftr.api.entities.Room

/**
 * Holds the room, which can never be null.
 */
class RoomInteractionSuccessEvent(val room: Room)
