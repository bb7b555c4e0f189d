/*
 * Carries one non-null Community fixed at construction.
 */
package com.dorralia.raftr.events.userprofile

import com.dorralia.raftr.api.entities.profile.Community

class ChangeActiveCommunityReceivedEvent(val community: Community)
