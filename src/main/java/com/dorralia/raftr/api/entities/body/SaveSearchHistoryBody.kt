package com.dorralia.raftr.api.entities.body

import com.google.gson.annotations.SerializedName

/** Request body that saves a search, and the result opened from it if any. */
data class SaveSearchHistoryBody(
    @SerializedName("search_query")
    val searchQuery: String?,
    @SerializedName("search_type")
    val searchType: String? = null,
    @SerializedName("content_type")
    val contentType: String? = null,
    @SerializedName("object_id")
    val objectId: Int? = null
)
