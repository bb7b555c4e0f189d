package com.dorralia.raftr.events

/**
 * Holds the search query as non-null text.
 */
class SearchAllMembers(val query: String)
