package com.dorralia.raftr.events

/**
 * Holds the room id as nullable text, the same shape as JoinChannelClicked.
 */
class JoinPrivateChannelClicked(val roomId: String?)
