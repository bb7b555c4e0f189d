package com.dorralia.raftr.events

import com.dorralia.raftr.api.entities.RaftResult

/**
 * Holds the raft result object, which cannot be null.
 */
class SearchRaftsSuccess(val result: RaftResult)
