package com.dorralia.raftr.joinRaftChannel

import com.dorralia.raftr.api.entities.Room

sealed class JoinRaftChannelStates {
    /** The channel as it is after a join, a join request or its cancellation. */
    data class OnRefreshChannel(val room: Room) : JoinRaftChannelStates()
}
