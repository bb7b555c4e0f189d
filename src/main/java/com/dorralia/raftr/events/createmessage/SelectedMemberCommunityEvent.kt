package com.dorralia.raftr.events.createmessage

import com.dorralia.raftr.api.entities.profile.Community

/**
 * Holds a community, which may be null.
 */
class SelectedMemberCommunityEvent(val community: Community?)
