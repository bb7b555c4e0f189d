/*
 * Marker with no fields; its type alone is the request.
 */
package com.dorralia.raftr.events.messages

class OpenNotificationSettingsEvent
