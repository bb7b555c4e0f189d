package com.dorralia.raftr.events

/**
 * Empty marker; its type alone signals that a reload is wanted.
 */
class RefreshNotificationsEvent
