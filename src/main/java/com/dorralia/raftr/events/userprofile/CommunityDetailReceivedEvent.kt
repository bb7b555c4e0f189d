/*
 * Wraps a non-null Community that is read-only.
 */
package com.dorralia.raftr.events.userprofile

import com.dorralia.raftr.api.entities.profile.Community

class CommunityDetailReceivedEvent(val community: Community)
