package com.dorralia.raftr.events.channelevents

import com.dorralia.raftr.api.entities.Room

/**
 * Holds the room id as an Int and a room object that may be null.
 */
class ShareEvent(val roomId: Int, val room: Room?)
