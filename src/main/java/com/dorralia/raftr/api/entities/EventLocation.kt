package com.dorralia.raftr.api.entities

import com.google.gson.annotations.SerializedName

/** The location of an event in a request body, by its Google place id. */
data class EventLocation(
    @SerializedName("google_place_id")
    val googlePlaceId: String? = null
)
