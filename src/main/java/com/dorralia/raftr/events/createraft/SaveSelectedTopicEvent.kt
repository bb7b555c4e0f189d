package com.dorralia.raftr.events.createraft

import com.dorralia.raftr.api.entities.Topic

/**
 * Holds the selected topic, which may be null.
 */
class SaveSelectedTopicEvent(val topic: Topic?)
