package com.dorralia.raftr.events

import com.dorralia.raftr.api.entities.Room

/**
 * Holds the fetched room; the type rules out null.
 */
class FetchLinksRoomSuccessEvent(val room: Room)
