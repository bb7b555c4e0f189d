/*
 * Results for the transfer screen: one page of candidate members, or a finished transfer.
 */
package com.dorralia.raftr.leaderTransfer

import com.dorralia.raftr.api.entities.Profile

sealed class LeaderTransferState {
    data class OnUsersReceived(val users: List<Profile>) : LeaderTransferState()
    object OnLeadershipTransferred : LeaderTransferState()
}
