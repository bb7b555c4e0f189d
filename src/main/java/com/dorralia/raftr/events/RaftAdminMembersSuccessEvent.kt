package com.dorralia.raftr.events

import com.dorralia.raftr.api.entities.Profile

/**
 * Holds the list of admins, which may be null.
 */
class RaftAdminMembersSuccessEvent(val admins: List<Profile>?)
