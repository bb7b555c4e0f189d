package com.dorralia.raftr.events

import com.dorralia.raftr.api.entities.Topic

/**
 * Holds the topic to search by, which can never be null.
 */
class SearchRaftTopicEvent(val topic: Topic)
