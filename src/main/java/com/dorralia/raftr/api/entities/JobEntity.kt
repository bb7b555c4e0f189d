package com.dorralia.raftr.api.entities

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/** A company or industry as held on a profile or career info. */
data class JobEntity(
    val pk: Int = 0,
    @SerializedName("display_name")
    val displayName: String? = null
) : Serializable
