package com.dorralia.raftr.events

import com.dorralia.raftr.api.entities.Profile

/**
 * Keeps admins and members as two separate lists, neither of them null.
 */
class GetAllMembersSuccessEvent(val admins: List<Profile>, val members: List<Profile>)
