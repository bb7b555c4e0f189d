package com.dorralia.raftr.api.entities

import java.io.Serializable

/** A raft whose notifications the user set apart from the defaults, with that setting. */
data class RaftPreference(
    val pk: Int = 0,
    val raft: Raft? = null,
    val preference: NotificationsPreference? = null
) : Serializable
