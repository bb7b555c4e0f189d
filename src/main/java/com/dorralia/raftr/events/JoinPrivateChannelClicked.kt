package com.dorralia.raftr.events

class JoinPrivateChannelClicked(roomId: String?)
