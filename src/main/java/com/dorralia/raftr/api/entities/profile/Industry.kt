package com.dorralia.raftr.api.entities.profile

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/** An industry users can pick for their career info. */
data class Industry(
    val pk: Int = 0,
    @SerializedName("display_name")
    val displayName: String = ""
) : Serializable
