package com.dorralia.raftr.api

import com.google.gson.annotations.SerializedName

/**
 * One page of a list endpoint: `{count, links: {next}, result: [...]}`. A non-null [Links.next]
 * means there are more pages.
 */
data class PagedResult<T>(
    @SerializedName("count") val count: Int = 0,
    @SerializedName("links") val links: Links = Links(),
    @SerializedName("result") val result: List<T> = emptyList()
) {

    data class Links(
        @SerializedName("next") val next: String? = null
    )
}
