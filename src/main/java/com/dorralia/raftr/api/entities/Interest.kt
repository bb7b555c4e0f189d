package com.dorralia.raftr.api.entities

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/** Interest in an event post: how many are interested and whether the user is. */
data class Interest(
    val total: Int = 0,
    @SerializedName("is_my_interest")
    var isMyInterest: Boolean = false
) : Serializable
