package com.dorralia.raftr.campusapp

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/** A graded item of a course. */
data class Grade(
    @SerializedName("name") val name: String? = null,
    @SerializedName("score") val score: String? = null
) : Serializable
