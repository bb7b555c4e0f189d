/*
 * Carries the non-null Community to filter by.
 */
package com.dorralia.raftr.events.notifications

import com.dorralia.raftr.api.entities.profile.Community

class FilterCommunityEvent(val community: Community)
