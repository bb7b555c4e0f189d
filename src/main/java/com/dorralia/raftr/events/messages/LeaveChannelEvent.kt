/*
 * Carries the non-null Room to leave.
 */
package com.dorralia.raftr.events.messages

import com.dorralia.raftr.api.entities.Room

class LeaveChannelEvent(val room: Room)
