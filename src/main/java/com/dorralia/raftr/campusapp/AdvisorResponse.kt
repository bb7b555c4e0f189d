package com.dorralia.raftr.campusapp

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/** The advising widget: the student's advisors and upcoming appointments. */
data class AdvisorResponse(
    @SerializedName("has_advisor") val hasAdvisor: Boolean = false,
    @SerializedName("advisors") val advisors: List<Advisor>? = null,
    @SerializedName("appointments") val appointments: List<Appointment>? = null,
    @SerializedName("profile_link") val profileLink: String? = null
) : Serializable
