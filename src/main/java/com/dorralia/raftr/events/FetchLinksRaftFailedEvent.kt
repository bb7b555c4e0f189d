package com.dorralia.raftr.events

/**
 * Marker class with no fields, unlike its counterpart that carries a raft.
 */
class FetchLinksRaftFailedEvent
