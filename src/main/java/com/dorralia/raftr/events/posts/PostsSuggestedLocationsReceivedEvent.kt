/*
 * Same shape as the page event, a non-null list of CommunityLocation, in a separate type.
 */
package com.dorralia.raftr.events.posts

import com.dorralia.raftr.api.entities.CommunityLocation

class PostsSuggestedLocationsReceivedEvent(val locations: List<CommunityLocation>)
