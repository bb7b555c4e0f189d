package com.dorralia.raftr.utils

/**
 * What a search looks for; its name is the search "mode" passed between screens.
 */
enum class SearchType {
    USER,
    RAFT,
    RAFT_CHANNEL,
    CHAT_ROOM,
    CHAT_MESSAGE,
    POST,
    EVENT,
    POLL,
    DISCOVER_RAFTS,
    DISCOVER_PEOPLE,
    DISCOVER_EVENTS
}
