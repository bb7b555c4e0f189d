package com.dorralia.raftr.events.userprofile

import com.dorralia.raftr.api.entities.profile.Community

/**
 * community is the one to switch to; activeCommunity the one active when it was asked for.
 */
class ChangeActiveCommunityEvent(val community: Community, val activeCommunity: Community?)
