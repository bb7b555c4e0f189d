/*
 * Carries a non-null list of Topic entries, which may be empty.
 */
package com.dorralia.raftr.events.posts

import com.dorralia.raftr.api.entities.Topic

class GetTopicsForPostsFeedEvent(val topics: List<Topic>)
