package com.dorralia.raftr.api.entities

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.util.Date

/** A poll with its options and the user's vote. */
data class Poll(
    val pk: Long = 0,
    val title: String = "",
    val text: String? = null,
    @SerializedName("vote_count")
    val voteCount: Int = 0,
    @SerializedName("end_date")
    val endDate: Date = Date(),
    @SerializedName("show_voter_names")
    val showVoterNames: Boolean = false,
    @SerializedName("my_vote")
    val myVote: PollOptionRest? = null,
    val options: List<PollOptionRest> = emptyList(),
    @SerializedName("allow_custom_options")
    val isAllowCustomOptions: Boolean = false,
    @SerializedName("unapproved_option_count")
    val unapprovedOptionCount: Int = 0
) : Serializable {

    /** Number of options that the given user added as custom responses. */
    fun getCustomResponsesCount(authorPk: Int): Int = options.count { it.authorPk == authorPk }
}
