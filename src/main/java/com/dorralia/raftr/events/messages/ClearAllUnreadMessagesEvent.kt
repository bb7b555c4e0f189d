/*
 * Marker with no fields; it is not tied to any one room.
 */
package com.dorralia.raftr.events.messages

class ClearAllUnreadMessagesEvent
