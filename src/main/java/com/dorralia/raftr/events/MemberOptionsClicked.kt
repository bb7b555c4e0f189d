package com.dorralia.raftr.events

import com.dorralia.raftr.api.entities.Profile

/**
 * Holds the member's profile and whether that member is restricted.
 */
class MemberOptionsClicked(val member: Profile, val isRestricted: Boolean)
