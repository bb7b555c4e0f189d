package com.dorralia.raftr.api.entities

import java.io.Serializable

/** One page of a non-dynamic explore section's content. */
data class SectionContent(
    val result: MutableList<WildcardEntity> = mutableListOf(),
    val links: Links = Links()
) : Serializable {

    data class Links(val next: String? = null) : Serializable
}
