package com.dorralia.raftr.events

/**
 * Holds the room id as nullable text; it carries nothing else.
 */
class JoinChannelClicked(val roomId: String?)
