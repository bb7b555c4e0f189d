package com.dorralia.raftr.api.entities

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/** An uploaded video: its stream url, a download url and a thumbnail. */
data class VideoResponse(
    val pk: Int = 0,
    val url: String = "",
    @SerializedName("download_url")
    val downloadUrl: String = "",
    val thumbnail: ImageResponse = ImageResponse(),
    val height: Int? = null,
    val width: Int? = null
) : Serializable
