/*
 * Event carrying a selected community location with an optional name and place id.
 */
package com.dorralia.raftr.events.raftinfo

import com.dorralia.raftr.api.entities.CommunityLocation
import com.dorralia.raftr.api.entities.Location

class RaftLocationSelectedEvent(
    val communityLocation: CommunityLocation,
    val name: String?,
    val placeId: String?) {

    /**
     * Leaves both name and placeId null.
     */
    constructor(communityLocation: CommunityLocation) : this(communityLocation, null, null)

    /**
     * Builds a placeholder location with a blank id and a default Location.
     */
    constructor() : this(
        CommunityLocation(
            id = "",
            location = Location()
        )
    )

}
