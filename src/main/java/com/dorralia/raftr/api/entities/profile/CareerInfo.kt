package com.dorralia.raftr.api.entities.profile

import com.dorralia.raftr.api.entities.JobEntity
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/** The career part of a profile, as edited and saved together. */
data class CareerInfo(
    @SerializedName("job_title")
    val jobTitle: String? = null,
    @SerializedName("job_department")
    val jobDepartment: String? = null,
    val company: JobEntity? = null,
    val industry: JobEntity? = null
) : Serializable {

    /** Job title, department and industry that are set, joined for display. */
    val careerInfoDescription: String
        get() = listOfNotNull(jobTitle, jobDepartment, industry?.displayName)
            .filter { it.isNotEmpty() }
            .joinToString(" · ")
}
