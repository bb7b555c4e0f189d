/*
 * Holds one poll option as returned, with its image, author pk, approval flag, vote tally and a
 * preview of voters. Poll counts a user's custom options by matching authorPk.
 */
package com.dorralia.raftr.api.entities

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/** A poll option as the backend returns it, with its votes. */
data class PollOptionRest(
    val pk: Long = 0,
    val text: String? = null,
    val image: ImageResponse? = null,
    @SerializedName("author_pk")
    val authorPk: Int? = null,
    @SerializedName("is_approved")
    val isApproved: Boolean = true,
    val votes: Votes = Votes(),
    @SerializedName("voters_preview")
    val votersPreview: List<Profile> = emptyList()
) : Serializable {

    data class Votes(val count: Int = 0, val percentage: Int = 0) : Serializable
}
