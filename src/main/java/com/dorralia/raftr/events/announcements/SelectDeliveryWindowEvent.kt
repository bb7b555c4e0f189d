package com.dorralia.raftr.events.announcements

/**
 * Empty marker class; it carries no window values.
 */
class SelectDeliveryWindowEvent
