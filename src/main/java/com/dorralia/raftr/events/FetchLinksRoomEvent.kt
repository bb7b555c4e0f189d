package com.dorralia.raftr.events

/**
 * Both the room pk and the user pk may be null here.
 */
class FetchLinksRoomEvent(val roomPk: Long?, val userPk: String?)
