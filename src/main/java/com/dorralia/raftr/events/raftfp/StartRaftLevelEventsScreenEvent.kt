/*
 * Carries a nullable Raft and a nullable url, plus a non-null isEnablePin flag.
 */
package com.dorralia.raftr.events.raftfp

import com.dorralia.raftr.api.entities.Raft

class StartRaftLevelEventsScreenEvent(val raft: Raft?, val url: String?, val isEnablePin: Boolean)
