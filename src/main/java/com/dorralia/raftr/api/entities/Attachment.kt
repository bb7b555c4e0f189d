package com.dorralia.raftr.api.entities

import java.io.Serializable

/** An uploaded file attached to a post or chat room. */
data class Attachment(
    val pk: Int = 0,
    val name: String = "",
    val url: String = "",
    val path: String = ""
) : Serializable
