/*
 * Declared as an object, so one shared instance stands for every use and holds no state.
 */
package com.dorralia.raftr.events.notifications

object ClearNotificationTypeEvent
