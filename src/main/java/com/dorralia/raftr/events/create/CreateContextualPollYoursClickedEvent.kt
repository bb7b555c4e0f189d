package com.dorralia.raftr.events.create

/**
 * Holds one nullable text value and nothing else.
 */
class CreateContextualPollYoursClickedEvent(val text: String?)
