package com.dorralia.raftr.events

/**
 * The room pk is taken as an argument but not stored as a property.
 */
class JoinChannel(roomPk: Long)
