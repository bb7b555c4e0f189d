package com.dorralia.raftr.events.create

/**
 * Holds optional text, which may be null.
 */
class ContextualDotsYoursClickedEvent(val text: String?)
