/*
 * Carries the non-null Room to mute.
 */
package com.dorralia.raftr.events.messages

import com.dorralia.raftr.api.entities.Room

class MuteChannelEvent(val room: Room)
