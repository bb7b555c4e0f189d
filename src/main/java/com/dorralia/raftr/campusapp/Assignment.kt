package com.dorralia.raftr.campusapp

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.util.Date

/** A course assignment; [description] is HTML. */
data class Assignment(
    @SerializedName("name") val name: String? = null,
    @SerializedName("type") val type: String? = null,
    @SerializedName("points") val points: String? = null,
    @SerializedName("description") val description: String? = null,
    @SerializedName("due_date") val dueDate: Date? = null,
    @SerializedName("url") val url: String? = null,
    @SerializedName("submitted") val submitted: Boolean = false
) : Serializable
