/*
 * Carries the non-null Room to mark as read.
 */
package com.dorralia.raftr.events.messages

import com.dorralia.raftr.api.entities.Room

class MarkChannelAsReadEvent(val room: Room)
