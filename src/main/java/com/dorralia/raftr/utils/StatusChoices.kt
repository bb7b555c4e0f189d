package com.dorralia.raftr.utils

/**
 * A user's rank in a raft or chat, as the server sends it.
 */
enum class StatusChoices {
    LEADER,
    CO_LEADER,
    MEMBER,
    INVITEE,
    NONE
}
