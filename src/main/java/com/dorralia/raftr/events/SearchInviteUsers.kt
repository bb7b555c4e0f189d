package com.dorralia.raftr.events

/**
 * Holds the query text, which cannot be null but may be empty.
 */
class SearchInviteUsers(val query: String)
