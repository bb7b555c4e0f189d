/*
 * The states RaftLocationViewModel sends to its screen: a page of suggested locations,
 * place-search predictions, nearby place likelihoods, or the raft after its location was saved.
 */
package com.dorralia.raftr.raftlocation

import com.dorralia.raftr.api.entities.CommunityLocation
import com.dorralia.raftr.api.entities.Raft
import com.google.android.libraries.places.api.model.AutocompletePrediction
import com.google.android.libraries.places.api.model.PlaceLikelihood

sealed class RaftLocationState {
    data class OnLocationsReceived(val locations: List<CommunityLocation>) : RaftLocationState()
    data class OnSearchLocationReceived(val locations: List<AutocompletePrediction>) : RaftLocationState()
    data class OnPlaceLikelihoodReceived(val locations: List<PlaceLikelihood>) : RaftLocationState()
    /**
     * Carries the raft the server returned for the location patch.
     */
    data class OnRaftLocationUpdated(val raft: Raft?) : RaftLocationState()
}
