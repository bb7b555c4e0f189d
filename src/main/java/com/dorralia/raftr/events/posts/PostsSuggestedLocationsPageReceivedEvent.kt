/*
 * Carries one page of CommunityLocation entries, which may be empty.
 */
package com.dorralia.raftr.events.posts

import com.dorralia.raftr.api.entities.CommunityLocation

class PostsSuggestedLocationsPageReceivedEvent(val locations: List<CommunityLocation>)
