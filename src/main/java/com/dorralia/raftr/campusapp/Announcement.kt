package com.dorralia.raftr.campusapp

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.util.Date

/** A course announcement; [message] is HTML. */
data class Announcement(
    @SerializedName("title") val title: String? = null,
    @SerializedName("message") val message: String = "",
    @SerializedName("date") val date: Date? = null,
    @SerializedName("url") val url: String? = null
) : Serializable
