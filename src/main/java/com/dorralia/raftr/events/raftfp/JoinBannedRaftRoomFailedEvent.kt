/*
 * Carries a non-null message String that is fixed at construction.
 */
package com.dorralia.raftr.events.raftfp

class JoinBannedRaftRoomFailedEvent(val message: String)
