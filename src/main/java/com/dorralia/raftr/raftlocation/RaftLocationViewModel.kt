/*
 * Drives the raft location picker. Suggested locations are paged from the API, text search and
 * nearby places go through the Google Places SDK, and the chosen location is patched onto the
 * raft. Every result reaches the screen as a RaftLocationState on one LiveData, which setRaft
 * replaces. Observers must read state again after setRaft, because the old holder gets no more
 * updates. API calls run in viewModelScope with loading state around them, while Places results
 * are posted from SDK callbacks. One autocomplete session token is shared by every search this
 * ViewModel makes.
 */
package com.dorralia.raftr.raftlocation

import android.annotation.SuppressLint
import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.dorralia.raftr.api.RaftrApiService
import com.dorralia.raftr.api.entities.CommunityLocation
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.base.LoadingState
import com.dorralia.raftr.channel.ui.rxResponse
import com.dorralia.raftr.common.RaftrResponse
import com.dorralia.raftr.common.extensions.raftrCall
import com.dorralia.raftr.repository.raft.RaftRepository
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.AutocompleteSessionToken
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest
import com.google.android.libraries.places.api.net.FindCurrentPlaceRequest
import com.google.android.libraries.places.api.net.PlacesClient
import kotlinx.coroutines.launch
import timber.log.Timber

/** Picks and saves the location of a raft: suggested locations, a place search or nearby places. */
class RaftLocationViewModel(private val raftRepository: RaftRepository) : BaseViewModel() {

    /**
     * The raft being edited. After a successful patch it is replaced with the server's copy.
     */
    private var editedRaft: Raft? = null
    val raft: Raft?
        get() = editedRaft

    /** A fresh state holder per raft, so a finished edit is not replayed to the next screen. */
    private var _state = MutableLiveData<RaftLocationState>()
    val state: LiveData<RaftLocationState>
        get() = _state

    /** The next page of suggested locations to load. */
    var page = 1
        private set
    private var hasMore = true
    private var query: String? = null
    private var selectedLocation: CommunityLocation? = null
    private var placesClient: PlacesClient? = null
    private val autocompleteToken = AutocompleteSessionToken.newInstance()

    fun setRaft(raft: Raft?) {
        editedRaft = raft
        _state = MutableLiveData()
        // Stops a location picked for the previous raft from being saved onto this one.
        selectedLocation = null
    }

    fun setIdle() {
        handleLoading(LoadingState.OnIdle)
    }

    /** The text typed in the place search; a new search starts the suggestions over. */
    fun setQuery(query: String?) {
        // Strings are compared by value, so setting the same text again keeps the current page.
        if (query != this.query) resetPagination()
        this.query = query
    }

    fun resetPagination() {
        page = 1
        hasMore = true
    }

    fun setSelectedLocation(location: CommunityLocation?) {
        selectedLocation = location
    }

    fun getSuggestedLocations() {
        // Once a page has reported no next link, calls do nothing until resetPagination runs.
        if (!hasMore) return
        // Captured before launch so the increment below builds on the page actually requested. For
        // example, requesting page 3 sets page to 4.
        val requested = page
        viewModelScope.launch {
            handleLoading(LoadingState.Loading)
            when (val response = raftrCall { rxResponse { RaftrApiService.getInstance().getSuggestedLocations(requested, PAGE_SIZE) } }) {
                is RaftrResponse.Success -> {
                    // A null next link marks the last page.
                    hasMore = response.data.links.next != null
                    page = requested + 1
                    _state.value = RaftLocationState.OnLocationsReceived(response.data.result)
                }
                else -> handleError(response)
            }
            handleLoading(LoadingState.OnIdle)
        }
    }

    /** Saves the chosen location (none clears it) as the raft's. */
    fun setRaftLocation() {
        // Without a raft or its pk, nothing is sent.
        val raftPk = raft?.pk ?: return
        viewModelScope.launch {
            handleLoading(LoadingState.Loading)
            // When no location is selected, google_place_id is sent with an explicit null value.
            val body = mapOf<String, Any?>("google_place_id" to selectedLocation?.id)
            when (val response = raftrCall { raftRepository.patchRaft(raftPk.toString(), body) }) {
                is RaftrResponse.Success -> {
                    editedRaft = response.data
                    _state.value = RaftLocationState.OnRaftLocationUpdated(response.data)
                }
                else -> handleError(response)
            }
            handleLoading(LoadingState.OnIdle)
        }
    }

    /**
     * Creates the Places client on first use and reuses it afterwards. Places must already be
     * initialized, or createClient throws.
     */
    private fun places(context: Context): PlacesClient =
        placesClient ?: Places.createClient(context).also { placesClient = it }

    fun findPlaces(context: Context, query: String?) {
        val request = FindAutocompletePredictionsRequest.builder()
            .setSessionToken(autocompleteToken)
            .setQuery(query)
            .build()
        // Failures are only logged, and the state is left as it was.
        places(context).findAutocompletePredictions(request)
            .addOnSuccessListener { _state.value = RaftLocationState.OnSearchLocationReceived(it.autocompletePredictions) }
            .addOnFailureListener { Timber.e(it) }
    }

    /**
     * Silences the location-permission lint check. findCurrentPlace still needs the caller to have
     * obtained location permission first.
     */
    @SuppressLint("MissingPermission")
    fun getCurrentPlace(context: Context) {
        // Only these fields are requested for each place likelihood.
        val fields = listOf(Place.Field.ID, Place.Field.DISPLAY_NAME, Place.Field.LOCATION, Place.Field.FORMATTED_ADDRESS)
        places(context).findCurrentPlace(FindCurrentPlaceRequest.builder(fields).build())
            .addOnSuccessListener { _state.value = RaftLocationState.OnPlaceLikelihoodReceived(it.placeLikelihoods) }
            .addOnFailureListener { Timber.e(it) }
    }

    private companion object {
        /**
         * Page size sent with each suggested-locations request.
         */
        const val PAGE_SIZE = 20
    }
}
