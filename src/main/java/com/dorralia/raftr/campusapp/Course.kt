package com.dorralia.raftr.campusapp

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.util.Date

/** A course from the learning system, with its announcements, assignments and grades. */
data class Course(
    @SerializedName("id") val id: String? = null,
    @SerializedName("name") val name: String? = null,
    @SerializedName("short_name") val shortName: String? = null,
    @SerializedName("teacher") val teacher: String? = null,
    @SerializedName("start_date") val startDate: Date? = null,
    @SerializedName("end_date") val endDate: Date? = null,
    @SerializedName("announcements") val announcements: List<Announcement>? = null,
    @SerializedName("assignments") val assignments: List<Assignment>? = null,
    @SerializedName("grades") val grades: List<Grade>? = null
) : Serializable
