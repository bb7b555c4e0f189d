/*
 * Carries one non-null Room, fixed at construction.
 */
package com.dorralia.raftr.events.home

import com.dorralia.raftr.api.entities.Room

class StartChannelInfoEvent(val room: Room)
