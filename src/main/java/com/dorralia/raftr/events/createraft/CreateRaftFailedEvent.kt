/*
 * Signals that creating a raft failed, passing the exception text to FailedEvent.
 */
package com.dorralia.raftr.events.createraft

import com.dorralia.raftr.events.FailedEvent

class CreateRaftFailedEvent(exception: String) : FailedEvent(exception)
