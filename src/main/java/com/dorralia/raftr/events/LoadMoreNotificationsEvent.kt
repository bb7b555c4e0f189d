package com.dorralia.raftr.events

/**
 * Field-less marker; its class alone identifies the request.
 */
class LoadMoreNotificationsEvent
