package com.dorralia.raftr.events

/**
 * Field-less marker; only its type carries the meaning.
 */
class NotificationsScreenClicked
