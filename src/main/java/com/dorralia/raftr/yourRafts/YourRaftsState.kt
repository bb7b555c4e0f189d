/*
 * Defines the states that YourRaftsViewModel publishes through a single LiveData, each carrying
 * the result of one finished load or action. First-page and next-page results are separate types,
 * so an observer can replace its list for the first and append for the second. In each paged
 * state, hasNextPage says whether the server reported a further page.
 */
package com.dorralia.raftr.yourRafts

import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.RaftRequest
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.api.entities.WildcardEntity
import com.dorralia.raftr.repository.stream.StreamEntry

/**
 * The states of both "your rafts" tabs. Not sealed: each tab handles only its own in a `when`
 * without `else`.
 */
abstract class YourRaftsState {
    object Idle : YourRaftsState()
    data class OnYourRaftsAllFetched(val streamEntries: List<StreamEntry>, val hasNextPage: Boolean) : YourRaftsState()
    data class OnYourRaftsAllNextPageFetched(val streamEntries: List<StreamEntry>, val hasNextPage: Boolean) : YourRaftsState()
    data class OnDiscoveryFetched(val rafts: List<Raft>) : YourRaftsState()
    data class OnJoinRaft(val raft: Raft) : YourRaftsState()
    /**
     * adapterPosition is passed back unchanged from the caller, so the list can mark the same
     * suggestion row as requested.
     */
    data class OnRequestToJoinRaft(val raftRequest: RaftRequest, val adapterPosition: Int) : YourRaftsState()
    data class OnYourRaftsChatFetched(val chatRooms: List<Room>, val hasNextPage: Boolean) : YourRaftsState()
    data class OnYourRaftsChatNextPageFetched(val chatRooms: List<Room>, val hasNextPage: Boolean) : YourRaftsState()
    data class OnYourRaftsWildcardFetched(val entities: List<WildcardEntity>, val hasNextPage: Boolean) : YourRaftsState()
    data class OnYourRaftsWildcardNextPageFetched(val entities: List<WildcardEntity>, val hasNextPage: Boolean) : YourRaftsState()
}
