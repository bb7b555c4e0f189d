package com.dorralia.raftr.api

import com.dorralia.raftr.api.entities.RelatedContent
import com.google.gson.annotations.SerializedName

/**
 * One page of a list endpoint: `{count, links: {next}, result: [...]}`. A non-null [Links.next]
 * means there are more pages.
 */
data class PagedResult<T>(
    @SerializedName("count") val count: Int = 0,
    @SerializedName("links") val links: Links = Links(),
    @SerializedName("result") @JvmField val result: MutableList<T> = mutableListOf(),
    @SerializedName("related") val related: RelatedContent? = null
) {

    /** Java callers read the list both as the field and through the getter. */
    fun getResult(): MutableList<T> = result

    data class Links(
        @SerializedName("next") val next: String? = null
    )
}
