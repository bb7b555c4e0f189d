package com.dorralia.raftr.repository.pexels

import com.google.gson.annotations.SerializedName

/** A stock photo; [src] maps size names ("original", "large", "medium", "small", "tiny") to URLs. */
data class PhotoResource(
    @SerializedName("id") val id: Long = 0,
    @SerializedName("src") val src: Map<String, String> = emptyMap()
)
