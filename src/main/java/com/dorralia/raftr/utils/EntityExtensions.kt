package com.dorralia.raftr.utils

import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.Room
import java.util.Date

/** Whether this mute end time (a server timestamp) is still ahead. */
fun String?.isMuted(): Boolean = DataUtils.getTimestampDate(this)?.after(Date()) == true

val Room.isMuted: Boolean
    get() = isMuted()

val Room.channelPrivacy: String
    get() = getChannelPrivacy()

val Room.roomType: String
    get() = getRoomType()

val Room.notificationsDefaultStatus: Int
    get() = getNotificationsDefaultStatus()

/** The user's own copy of the raft [raftPk] among [myRafts], if the user is in it. */
fun getRaftFromProfile(raftPk: Int?, myRafts: List<Raft?>?): Raft? =
    myRafts?.firstOrNull { it != null && it.pk == raftPk }
