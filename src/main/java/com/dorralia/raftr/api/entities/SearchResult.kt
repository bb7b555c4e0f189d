package com.dorralia.raftr.api.entities

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/** One hit of a search; contentType says whether it is a user, raft, room, message or post. */
class SearchResult : Serializable {
    var pk: Int = 0
    var title: String = ""
    var text: String = ""
    @SerializedName("content_type")
    var contentType: String = ""
    var image: ImageResponse = ImageResponse()
    @SerializedName("content_icon_image")
    var contentIconImage: ImageResponse = ImageResponse()
    var url: String? = null
    var raft: Raft? = null
    var status: String? = null

    val isFrozen: Boolean
        get() = status == "frozen"
}
