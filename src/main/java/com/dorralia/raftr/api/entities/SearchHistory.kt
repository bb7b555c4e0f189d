package com.dorralia.raftr.api.entities

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/** A saved search: a plain query or an opened result. */
data class SearchHistory(
    val pk: Int = 0,
    @SerializedName("object_id")
    val objectId: Int? = null,
    val user: Int? = null,
    @SerializedName("search_query")
    var searchQuery: String = "",
    @SerializedName("search_type")
    val searchType: String? = null,
    @SerializedName("content_type")
    val contentType: String? = null,
    val uid: String? = null,
    val created: String? = null,
    val community: Int? = null,
    @SerializedName("search_result")
    val searchResult: SearchResult? = null,
    @SerializedName("icon_image")
    var iconImage: ImageResponse? = null
) : Serializable
