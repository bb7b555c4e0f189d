package com.dorralia.raftr.campusapp

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.util.Date

/** An appointment with an advisor. */
data class Appointment(
    @SerializedName("type") val type: String? = null,
    @SerializedName("date_time") val dateTime: Date? = null,
    @SerializedName("location") val location: String? = null
) : Serializable
