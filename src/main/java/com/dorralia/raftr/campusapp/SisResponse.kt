/*
 * Holds the student's degree audit and course list as Gson reads them from JSON, with snake_case
 * keys mapped by SerializedName.
 */
package com.dorralia.raftr.campusapp

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class SisResponse(
    //Degree Audit Information
    val gpa: Double,
    val major: String? = null,
    val minor: String? = null,
    val degree: String? = null,
    @SerializedName("degree_completion") val degreeCompletion: String? = null,
    @SerializedName("credit_completion") val creditCompletion: String? = null,
    @SerializedName("enrollment_status") val enrollmentStatus: String? = null,
    //Class List
    val courses: List<SisCourse>? = null,
    //Other
    val url: String? = null,
) : Serializable
