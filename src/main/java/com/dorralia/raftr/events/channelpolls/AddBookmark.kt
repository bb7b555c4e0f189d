package com.dorralia.raftr.events.channelpolls

/**
 * Holds only a Long pk; it carries no other data.
 */
class AddBookmark(val pk: Long)
