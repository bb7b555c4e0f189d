package com.dorralia.raftr.events.createmessage

/**
 * Holds the community search query as non-null text.
 */
class SearchCommunitiesEvent(val query: String)
