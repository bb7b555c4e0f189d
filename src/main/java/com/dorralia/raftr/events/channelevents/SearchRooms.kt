package com.dorralia.raftr.events.channelevents

/**
 * Holds the search query as non-null text.
 */
class SearchRooms(val query: String)
