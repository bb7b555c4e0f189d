package com.dorralia.raftr.events.createmessage

/**
 * Marker class with no fields; the raft itself is not carried.
 */
class SaveSelectedRaftEvent
