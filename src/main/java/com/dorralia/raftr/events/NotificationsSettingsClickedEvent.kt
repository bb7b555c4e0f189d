package com.dorralia.raftr.events

/**
 * Marker class with no fields; no values are passed on.
 */
class NotificationsSettingsClickedEvent
