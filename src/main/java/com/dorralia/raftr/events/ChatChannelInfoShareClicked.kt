/*
 * Holds only the room name, which is allowed to be null.
 */
package com.dorralia.raftr.events

class ChatChannelInfoShareClicked(val roomName: String?)
