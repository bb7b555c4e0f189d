package com.dorralia.raftr.api.entities

/** The rafts found by a raft search. */
data class RaftResult(val result: List<Raft>)
