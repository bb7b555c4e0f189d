package com.dorralia.raftr.events.eventscomponent

import com.dorralia.raftr.api.entities.Topic

/**
 * Holds a non-null list of topics.
 */
class GetTopicsForEventsSuccessEvent(val topics: List<Topic>)
