/*
 * Topic picker states: idle, the first page of topics, or a following page.
 */
package com.dorralia.raftr.rafttopics

import com.dorralia.raftr.api.entities.Topic

sealed class RaftTopicsState {
    object OnIdle : RaftTopicsState()
    data class OnTopicsReceived(val topics: List<Topic>) : RaftTopicsState()
    data class OnTopicsNextPageReceived(val topics: List<Topic>) : RaftTopicsState()
}
