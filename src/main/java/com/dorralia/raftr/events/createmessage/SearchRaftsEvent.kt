package com.dorralia.raftr.events.createmessage

/**
 * Holds the raft search query as non-null text.
 */
class SearchRaftsEvent(val query: String)
