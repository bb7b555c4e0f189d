package com.dorralia.raftr.api.entities

import java.io.Serializable

/** Objects referenced by a page of results, by pk (so far the topics). */
data class RelatedContent(
    val topic: HashMap<Int, Topic> = HashMap()
) : Serializable {

    /** Merges another page's related objects into this one. */
    fun addAll(other: RelatedContent?) {
        other?.let { topic.putAll(it.topic) }
    }
}
