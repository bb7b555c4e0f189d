package com.dorralia.raftr.events.createmessage

import com.dorralia.raftr.api.entities.Profile

/**
 * Holds a non-null list of the selected profiles.
 */
class UsersSelectedEvent(val profiles: List<Profile>)
