package com.dorralia.raftr.repository.event

import com.google.gson.annotations.SerializedName

/** An attendee's feedback on an event: a rating, a comment, or both. */
data class EventFeedbackBody(
    @SerializedName("rating") val rating: Int? = null,
    @SerializedName("comment") val comment: String? = null
)
