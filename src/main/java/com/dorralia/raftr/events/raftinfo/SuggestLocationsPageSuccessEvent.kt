/*
 * Carries a non-null CommunityLocation list, the same shape as SuggestLocationsSuccessEvent.
 */
package com.dorralia.raftr.events.raftinfo

import com.dorralia.raftr.api.entities.CommunityLocation

class SuggestLocationsPageSuccessEvent(val locations: List<CommunityLocation>)
