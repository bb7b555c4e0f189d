package com.dorralia.raftr.events

/**
 * Marker class with no fields; its type alone carries the meaning.
 */
class RaftNotificationClickEvent
