/*
 * Keeps the transfer target (a raft or a channel), the chosen member and the search paging between
 * calls. searchMembers fetches one page at a time and posts the members other than the user; page
 * and hasMore change only on a successful response. transferLeadership sends the chosen member's
 * pk to the matching endpoint. The channel path is used only when the type is CHANNEL_TRANSFER and
 * a channel is set; otherwise a raft must be set, or the call ends without posting anything.
 */
package com.dorralia.raftr.leaderTransfer

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.base.LoadingState
import com.dorralia.raftr.common.RaftrResponse
import com.dorralia.raftr.common.extensions.raftrCall
import kotlinx.coroutines.launch

/** Hands the leadership of a raft (raft_transfer) or a channel (channel_transfer) to a member. */
class LeaderTransferViewModel(private val repository: LeaderTransferRepository) : BaseViewModel() {

    private var transferType = LeaderTransferFragment.RAFT_TRANSFER
    private var raftToTransfer: Raft? = null
    private var channelToTransfer: Room? = null
    private var selectedUser: Profile? = null
    private var query: String? = null
    private var page = 1
    /**
     * Cleared when a response has no next link; from then on searchMembers does nothing until
     * resetPagination runs.
     */
    private var hasMore = true

    /** A fresh holder per screen, so a finished transfer is not replayed to the next one. */
    private var _state = MutableLiveData<LeaderTransferState>()
    val state: LiveData<LeaderTransferState>
        get() = _state

    fun setTransferType(type: String) {
        transferType = type
        // Observers of the old holder keep it, so state has to be observed again after the type
        // changes.
        _state = MutableLiveData()
        selectedUser = null
    }

    fun setRaft(raft: Raft?) {
        raftToTransfer = raft
    }

    fun getRaft() = raftToTransfer

    fun setChannel(channel: Room?) {
        channelToTransfer = channel
    }

    fun getChannel() = channelToTransfer

    fun setSelectedUser(profile: Profile) {
        selectedUser = profile
    }

    fun getUserName() = selectedUser?.name

    /** The name of what is handed over. */
    fun getTitle() = if (transferType == LeaderTransferFragment.CHANNEL_TRANSFER) channelToTransfer?.name else raftToTransfer?.name

    fun setQuery(query: String?) {
        this.query = query
    }

    /**
     * Call this together with setQuery before a new search, or the new query would continue from a
     * later page.
     */
    fun resetPagination() {
        page = 1
        hasMore = true
    }

    fun setIdle() {
        handleLoading(LoadingState.OnIdle)
    }

    /** The next page of members other than the user. */
    fun searchMembers(ownPk: Int) {
        if (!hasMore) return
        // Page and query are captured at launch, so a response can be matched against the request
        // that asked for it.
        val requested = page
        val searchQuery = query
        viewModelScope.launch {
            handleLoading(LoadingState.Loading)
            val channel = channelToTransfer
            val response = if (transferType == LeaderTransferFragment.CHANNEL_TRANSFER && channel != null) {
                raftrCall { repository.searchChannelMembers(channel.pk.toString(), searchQuery, ownPk, requested, PAGE_SIZE) }
            } else {
                // With no raft set, loading is cleared and nothing is posted.
                val raftPk = raftToTransfer?.pk ?: return@launch handleLoading(LoadingState.OnIdle)
                raftrCall { repository.searchRaftMembers(raftPk, searchQuery, requested) }
            }
            // A response for an outdated query is dropped without changing the paging; typing an
            // then ann discards the an page. This return also skips the OnIdle below, leaving
            // loading to the newer search.
            if (searchQuery != query) return@launch
            when (response) {
                is RaftrResponse.Success -> {
                    hasMore = response.data.links.next != null
                    page = requested + 1
                    // Only this page is posted, so adding it to earlier pages is up to the
                    // observer. The user is filtered out here as well, because the raft search is
                    // not given ownPk.
                    _state.value = LeaderTransferState.OnUsersReceived(response.data.result.filter { it.pk != ownPk })
                }
                else -> handleError(response)
            }
            handleLoading(LoadingState.OnIdle)
        }
    }

    fun transferLeadership() {
        // Without a selected member, no request is sent.
        val userPk = selectedUser?.pk ?: return
        viewModelScope.launch {
            handleLoading(LoadingState.Loading)
            val channel = channelToTransfer
            val response = if (transferType == LeaderTransferFragment.CHANNEL_TRANSFER && channel != null) {
                raftrCall { repository.transferChannelLeadership(channel.pk.toString(), userPk) }
            } else {
                val raftPk = raftToTransfer?.pk ?: return@launch handleLoading(LoadingState.OnIdle)
                raftrCall { repository.transferRaftLeadership(raftPk, userPk) }
            }
            when (response) {
                is RaftrResponse.Success, is RaftrResponse.EmptySuccess -> _state.value = LeaderTransferState.OnLeadershipTransferred
                else -> handleError(response)
            }
            handleLoading(LoadingState.OnIdle)
        }
    }

    private companion object {
        /**
         * Sent only with the channel search; the raft search passes no limit.
         */
        const val PAGE_SIZE = 10
    }
}
