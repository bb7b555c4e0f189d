/*
 * Pairs a request id, which may be null, with the room's Long pk.
 */
package com.dorralia.raftr.events

class CancelRequestClickedEvent(val requestId: String?, val roomPk: Long)
