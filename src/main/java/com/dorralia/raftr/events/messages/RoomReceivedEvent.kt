/*
 * Carries a non-null Room; messagePk defaults to null when the caller leaves it out.
 */
package com.dorralia.raftr.events.messages

import com.dorralia.raftr.api.entities.Room

class RoomReceivedEvent(val room: Room, val messagePk: Int? = null)
