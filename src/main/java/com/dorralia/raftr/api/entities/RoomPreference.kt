package com.dorralia.raftr.api.entities

import java.io.Serializable

/** A chat room whose notifications the user set apart from the defaults, with that setting. */
data class RoomPreference(
    val pk: Int = 0,
    val chatroom: Room,
    val preference: NotificationsPreference? = null
) : Serializable
