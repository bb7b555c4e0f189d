package com.dorralia.raftr.raftComposer

import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse
import com.google.android.libraries.places.api.net.FindCurrentPlaceResponse

/** The places around the device's position, handed to the composer as nearby locations. */
internal suspend fun handleCurrentPlace(viewModel: RaftComposerViewModel, response: FindCurrentPlaceResponse) =
    viewModel.raftComposerStatesChannel.send(RaftComposerState.OnPlaceLikelihoodReceived(response.placeLikelihoods))

/** The places matching a typed search, handed to the composer as search results. */
internal suspend fun handlePlacePredictions(viewModel: RaftComposerViewModel, response: FindAutocompletePredictionsResponse) =
    viewModel.raftComposerStatesChannel.send(RaftComposerState.OnSearchLocationReceived(response.autocompletePredictions))
