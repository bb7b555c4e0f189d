/*
 * Models one course as Gson reads it from JSON, with snake_case keys mapped through
 * SerializedName; Serializable allows Java serialization.
 */
package com.dorralia.raftr.campusapp

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class SisCourse(
    val name: String,
    val description: String,
    val instructor: String,
    val location: String,
    val days: String,
    @SerializedName("time_local") val timeLocal: String? = null,
    @SerializedName("time_utc_start") val timeUtcStart: String? = null,
    @SerializedName("time_utc_end") val timeUtcEnd: String? = null,
    val grade: String? = null,
    @SerializedName("short_name") val shortName: String? = null,
    @SerializedName("start_date") val startDate: String? = null,
    @SerializedName("end_date") val endDate: String? = null,
    val term: String,
) : Serializable
