/*
 * States the raft composer screen receives. They cover the tooltip and its viewing, suggested
 * community locations, Places search predictions, nearby places with likelihoods, and whether an
 * icon upload worked.
 */
package com.dorralia.raftr.raftComposer

import com.dorralia.raftr.api.entities.CommunityLocation
import com.dorralia.raftr.api.entities.Tooltip
import com.google.android.libraries.places.api.model.AutocompletePrediction
import com.google.android.libraries.places.api.model.PlaceLikelihood

sealed class RaftComposerState {
    object OnIdle : RaftComposerState()
    data class OnTooltipReceived(val tooltip: Tooltip) : RaftComposerState()
    object OnTooltipViewed : RaftComposerState()
    data class OnLocationsReceived(val locations: List<CommunityLocation>) : RaftComposerState()
    /**
     * Sent by handlePlacePredictions with the autocomplete predictions of a typed search.
     */
    data class OnSearchLocationReceived(val locations: List<AutocompletePrediction>) : RaftComposerState()
    /**
     * Sent by handleCurrentPlace with the place likelihoods around the device.
     */
    data class OnPlaceLikelihoodReceived(val locations: List<PlaceLikelihood>) : RaftComposerState()
    object OnUploadImageSuccess : RaftComposerState()
    object OnUploadImageFailed : RaftComposerState()
}
