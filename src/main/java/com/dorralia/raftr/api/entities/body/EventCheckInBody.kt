package com.dorralia.raftr.api.entities.body

import com.dorralia.raftr.api.entities.Event
import com.google.gson.annotations.SerializedName

/** Request body that checks the given members in or out of an event. */
data class EventCheckInBody(
    @SerializedName("check_in_method")
    val method: Event.CheckInMethod,
    val users: List<Int>
)
