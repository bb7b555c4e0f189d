package com.dorralia.raftr.events

class CancelRequestClickedEvent(requestId: String?, roomPk: Long)
