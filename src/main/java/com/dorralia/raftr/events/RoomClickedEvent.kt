package com.dorralia.raftr.events

/**
 * Keeps the chat id; roomName is accepted but not stored.
 */
class RoomClickedEvent(val chatId: Int, roomName: String?)
