package com.dorralia.raftr.events

import com.dorralia.raftr.api.entities.Profile

/**
 * The list of profiles may be null.
 */
class SearchUsersSuccessEvent(val profiles: List<Profile>?)
