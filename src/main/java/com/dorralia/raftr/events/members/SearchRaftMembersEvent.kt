/*
 * Carries the query as a non-null String, which may be empty.
 */
package com.dorralia.raftr.events.members

class SearchRaftMembersEvent(val query: String)
