package com.dorralia.raftr.events.profile

import java.io.Serializable

class ShowSearchResultsLocationEvent(
    val filter: Int,
    val displayName: String?,
    val latitude: Double,
    val longitude: Double,
) {
    /** The same filter as one argument for the search results destination. */
    val location: LocationFilter get() = LocationFilter(filter, displayName, latitude, longitude)

    data class LocationFilter(
        val filter: Int,
        val displayName: String?,
        val latitude: Double,
        val longitude: Double,
    ) : Serializable
}
