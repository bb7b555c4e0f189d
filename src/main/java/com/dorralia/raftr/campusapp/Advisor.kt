package com.dorralia.raftr.campusapp

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/** One of the student's advisors, with the appointments booked with them. */
data class Advisor(
    @SerializedName("id") val id: Int? = null,
    @SerializedName("first_name") val firstName: String? = null,
    @SerializedName("last_name") val lastName: String? = null,
    @SerializedName("email") val email: String? = null,
    @SerializedName("home_phone") val homePhone: String? = null,
    @SerializedName("cell_phone") val cellPhone: String? = null,
    @SerializedName("work_phone") val workPhone: String? = null,
    @SerializedName("url") val url: String? = null,
    @SerializedName("appointments") val appointments: List<Appointment>? = null
) : Serializable
