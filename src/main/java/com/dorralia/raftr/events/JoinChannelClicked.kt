package com.dorralia.raftr.events

class JoinChannelClicked(roomId: String?)
