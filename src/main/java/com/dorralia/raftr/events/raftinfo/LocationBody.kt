package com.dorralia.raftr.events.raftinfo

import com.google.gson.annotations.SerializedName

/**
 * Request body that looks a location up by its Google place id.
 */
class LocationBody(@SerializedName("google_place_id") val googlePlaceId: String?)
