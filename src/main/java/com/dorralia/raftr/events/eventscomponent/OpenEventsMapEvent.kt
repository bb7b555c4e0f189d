/*
 * Bundles a post, nullable since and until strings and an Int; the property name public is in
 * backticks because public is a Kotlin modifier keyword.
 */
package com.dorralia.raftr.events.eventscomponent

import com.dorralia.raftr.api.entities.Post

class OpenEventsMapEvent(
    val post: Post,
    val since: String?,
    val until: String?,
    val `public`: Int,
)
