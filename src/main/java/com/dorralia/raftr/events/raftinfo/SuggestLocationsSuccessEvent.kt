/*
 * Holds a non-null List of CommunityLocation, read-only after construction.
 */
package com.dorralia.raftr.events.raftinfo

import com.dorralia.raftr.api.entities.CommunityLocation

class SuggestLocationsSuccessEvent(val locations: List<CommunityLocation>)
