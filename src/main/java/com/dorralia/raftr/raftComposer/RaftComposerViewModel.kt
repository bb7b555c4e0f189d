/*
 * Holds the state of the raft composer screen and runs its network and Places work in
 * viewModelScope, reporting outcomes as RaftComposerState values on one channel. Each repository
 * call follows the same pattern: signal loading, turn the HTTP result into a RaftrResponse, then
 * send a state or pass errors to handleError, and signal idle. Location suggestions are paged with
 * locationsPage and hasMoreLocations, which resetLocationsPagination rewinds. Places lookups
 * create the client on first use and pass results to handleCurrentPlace or handlePlacePredictions.
 * Image uploads fill coverPk and imagePk, which are read after OnUploadImageSuccess.
 */
package com.dorralia.raftr.raftComposer

import android.annotation.SuppressLint
import android.content.Context
import androidx.lifecycle.viewModelScope
import com.google.android.gms.common.api.ApiException
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.AutocompleteSessionToken
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest
import com.google.android.libraries.places.api.net.FindCurrentPlaceRequest
import com.google.android.libraries.places.api.net.PlacesClient
import com.dorralia.raftr.api.PagedResult
import com.dorralia.raftr.api.entities.CommunityLocation
import com.dorralia.raftr.api.entities.ImageResponse
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.RaftPrivacy
import com.dorralia.raftr.api.entities.Tooltip
import com.dorralia.raftr.api.entities.TooltipData
import com.dorralia.raftr.api.entities.Topic
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.base.LoadingState
import com.dorralia.raftr.common.RaftrResponse
import com.dorralia.raftr.utils.NetworkUtils
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import okhttp3.MultipartBody
import timber.log.Timber

class RaftComposerViewModel (private val repository: RaftComposerRepository)
: BaseViewModel() {

    /**
     * Null until initPlaces runs; getCurrentPlace and findPlaces dereference it with !!, so each
     * calls initPlaces first.
     */
    private var placesClient: PlacesClient? = null
    var mediaUri: String? = null
    /**
     * When non-null, uploadImages uploads the cover part before the main image.
     */
    var coverMediaUri: String? = null
    var topic: Topic? = null
    var location: CommunityLocation? = null
    /**
     * Next page requested by getSuggestedLocations; starts at 1 and grows by one per successful
     * page.
     */
    var locationsPage: Int = 1
    /**
     * Count of uploads started but not yet finished within uploadImages; success is only sent when
     * it falls back to zero.
     */
    private var uploadOperations = 0
    /**
     * Default privacy for a new raft: open membership with all four flags set to true.
     */
    var raftPrivacy = RaftPrivacy(
        Raft.MembershipType.OPEN,
        true,
        true,
        true,
        true
    )
    var forCover: Boolean = false
    var expandedSettings = false
    /**
     * Server keys of the uploaded images, cleared at the start of every uploadImages call and set
     * from each ImageResponse.
     */
    var imagePk: Int? = null
    var coverPk: Int? = null

    /**
     * Requires topic to be set; the !! throws NullPointerException when it is null.
     */
    val topicPk : Int
        get() = topic!!.pk
    /**
     * Returns the pk of the first category of the topic, or null when the topic has no categories;
     * like topicPk it throws if topic is null.
     */
    val categoryPk : Int?
        get() {
            for (category in topic!!.categories) {
                return category.pk
            }
            return null
        }

    /**
     * Created once per view model, so every findPlaces query shares one autocomplete session.
     */
    private val autocompleteToken = AutocompleteSessionToken.newInstance()

    /**
     * Cleared when a page comes back without a next link; getSuggestedLocations then returns
     * without making a request.
     */
    private var hasMoreLocations = true
    /**
     * A default Channel has no buffer, so each send suspends until the screen collects the state;
     * receiveAsFlow hands each state to a single collector.
     */
    internal val raftComposerStatesChannel = Channel<RaftComposerState>()
    val raftComposerStatesAsFlow = raftComposerStatesChannel.receiveAsFlow()

    /**
     * Fetches the composer tooltip only when the profile lists it as unviewed; a null profile, a
     * null list or an absent pk goes straight to OnTooltipViewed without a request.
     */
    fun fetchTooltip(profile: Profile?) {
        if(profile?.unviewedTooltips?.contains(TooltipData.RAFT_COMPOSER.pk) == true) {
            viewModelScope.launch {
                handleLoading(LoadingState.Loading)
                // Maps the call to one RaftrResponse: a non-null body is Success, an empty 204 is
                // EmptySuccess, any other empty body is Error with -999, a non-2xx code is Pair
                // with its parsed error type, and a thrown exception becomes Error with code 0.
                val response = try {
                    val result = repository.fetchTooltip(TooltipData.RAFT_COMPOSER.pk)
                    if (result.isSuccessful) {
                        val body = result.body()
                        if (body != null) {
                            RaftrResponse.Success(body)
                        } else if (result.code() == 204) {
                            RaftrResponse.EmptySuccess
                        } else {
                            RaftrResponse.Error("Invalid response!", -999)
                        }
                    } else {
                        RaftrResponse.Pair(
                            NetworkUtils.getErrorType(result.code(), result.errorBody()!!.charStream().readText()),
                            result.code(),
                            result.errorBody(),
                            result.message()
                        )
                    }
                } catch (e: Exception) {
                    Timber.e(e)
                    RaftrResponse.Error("No Internet", 0)
                }
                // EmptySuccess sends no state; only loading goes back to idle.
                if (response is RaftrResponse.Success) {
                    raftComposerStatesChannel.send(
                        RaftComposerState.OnTooltipReceived(
                            response.data as Tooltip
                        )
                    )
                } else if (response is RaftrResponse.Error){
                    handleError(response)
                } else if (response is RaftrResponse.Pair) {
                    handleError(response)
                }
                handleLoading(LoadingState.OnIdle)
            }
        } else {
            viewModelScope.launch {
                raftComposerStatesChannel.send(RaftComposerState.OnTooltipViewed)
            }
        }
    }

    /**
     * Loads one page of 20 suggested locations. For example, after page 1 returns a next link,
     * hasMoreLocations stays true and locationsPage becomes 2; a page with no next link stops
     * further loads until resetLocationsPagination.
     */
    fun getSuggestedLocations() {
        if (!hasMoreLocations) return
        viewModelScope.launch {
            handleLoading(LoadingState.Loading)
            val response = try {
                val result = repository.getSuggestedLocations(locationsPage, 20)
                if (result.isSuccessful) {
                    val body = result.body()
                    if (body != null) {
                        RaftrResponse.Success(body)
                    } else if (result.code() == 204) {
                        RaftrResponse.EmptySuccess
                    } else {
                        RaftrResponse.Error("Invalid response!", -999)
                    }
                } else {
                    RaftrResponse.Pair(
                        NetworkUtils.getErrorType(result.code(), result.errorBody()!!.charStream().readText()),
                        result.code(),
                        result.errorBody(),
                        result.message()
                    )
                }
            } catch (e: Exception) {
                Timber.e(e)
                RaftrResponse.Error("No Internet", 0)
            }
            // Any result other than Success sends nothing and leaves the page number unchanged, so
            // the next call asks for the same page again.
            if (response is RaftrResponse.Success) {
                val result = response.data as PagedResult<CommunityLocation>
                raftComposerStatesChannel.send(RaftComposerState.OnLocationsReceived(result.result))
                hasMoreLocations = result.links.next != null
                locationsPage += 1
            }
            handleLoading(LoadingState.OnIdle)
        }
    }
    /**
     * Lint's permission check is suppressed, so the caller must already hold the location
     * permission that findCurrentPlace needs.
     */
    @SuppressLint("MissingPermission")
    fun getCurrentPlace(context: Context) {
        initPlaces(context)
        // Use fields to define the data types to return: ID, Display Name, Location and Address.
        val placeFields = listOf(
            Place.Field.ID,
            Place.Field.DISPLAY_NAME,
            Place.Field.LOCATION,
            Place.Field.FORMATTED_ADDRESS
        )

        // Construct a request object, passing the fields list.
        val request = FindCurrentPlaceRequest.builder(placeFields).build()

        // The listener runs when the Places task ends; a success is handed to handleCurrentPlace
        // inside viewModelScope, while a failure is only logged, and only when it is an
        // ApiException.
        placesClient!!.findCurrentPlace(request).addOnCompleteListener{task ->
            if (task.isSuccessful) {
                val response = task.result

                this@RaftComposerViewModel.viewModelScope.launch {
                    handleCurrentPlace(this@RaftComposerViewModel,response)
                }
            } else {
                val exception = task.exception
                if (exception is ApiException) {
                    Timber.e("Place not found: " + exception.statusCode)
                }
            }
        }
    }

    /**
     * Creates the client on first use and reuses it afterwards; Places.createClient needs the
     * Places SDK to have been initialized.
     */
    private fun initPlaces(context: Context) {
        if (placesClient == null) {
            placesClient = Places.createClient(context)
        }
    }

    /**
     * Requests autocomplete predictions for the query and passes them to handlePlacePredictions;
     * failures other than ApiException are dropped without a log.
     */
    fun findPlaces(context: Context, query: String?) {
        initPlaces(context)
        // Create a new programmatic Place Autocomplete request in Places SDK for Android
        val request = FindAutocompletePredictionsRequest.builder()
            .setSessionToken(autocompleteToken)
            .setQuery(query)
            .build()

        // Perform the autocomplete request asynchronously
        placesClient!!.findAutocompletePredictions(request)
            .addOnSuccessListener { response ->
                viewModelScope.launch {
                    handlePlacePredictions(this@RaftComposerViewModel,response)
                }
            }
            .addOnFailureListener { exception: Exception? ->
                if (exception is ApiException) {
                    Timber.e("Place not found: ${exception.statusCode}")
                }
            }
    }

    /**
     * Rewinds paging so the next getSuggestedLocations starts again at page 1, even after the last
     * page was reached.
     */
    fun resetLocationsPagination() {
        locationsPage = 1
        hasMoreLocations = true
    }

    /**
     * Sends a message for the community with the given pk; no state is sent to the screen on
     * either outcome, only loading changes, with handleError on failure.
     */
    fun contact(communityPk: Int, message: String) {
        viewModelScope.launch {
            handleLoading(LoadingState.Loading)
            val response = try {
                val result = repository.contact(communityPk, message)
                if (result.isSuccessful) {
                    val body = result.body()
                    if (body != null) {
                        RaftrResponse.Success(body)
                    } else if (result.code() == 204) {
                        RaftrResponse.EmptySuccess
                    } else {
                        RaftrResponse.Error("Invalid response!", -999)
                    }
                } else {
                    RaftrResponse.Pair(
                        NetworkUtils.getErrorType(result.code(), result.errorBody()!!.charStream().readText()),
                        result.code(),
                        result.errorBody(),
                        result.message()
                    )
                }
            } catch (e: Exception) {
                Timber.e(e)
                RaftrResponse.Error("No Internet", 0)
            }
            // Success is only logged; a failure is also passed to handleError.
            if (response is RaftrResponse.Success) {
                Timber.d("Contact sent")
            } else {
                Timber.e("Error on contact")
                if (response is RaftrResponse.Error) {
                    handleError(response)
                } else if (response is RaftrResponse.Pair) {
                    handleError(response)
                }
            }
            handleLoading(LoadingState.OnIdle)
        }
    }

    /**
     * Uploads the cover first when coverMediaUri is set, then the image, one after another in the
     * same coroutine. image must be non-null, and so must cover when coverMediaUri is set, since
     * both are dereferenced with !!.
     */
    fun uploadImages(image: MultipartBody.Part?, cover: MultipartBody.Part?) {
        viewModelScope.launch {
            handleLoading(LoadingState.Loading)
            imagePk = null
            coverPk = null
            if (coverMediaUri != null) {
                // The counter goes from 0 to 1 here and back to 0 when the cover finishes.
                uploadOperations++
                val response = try {
                    val result = repository.uploadImage(cover!!)
                    if (result.isSuccessful) {
                        val body = result.body()
                        if (body != null) {
                            RaftrResponse.Success(body)
                        } else if (result.code() == 204) {
                            RaftrResponse.EmptySuccess
                        } else {
                            RaftrResponse.Error("Invalid response!", -999)
                        }
                    } else {
                        RaftrResponse.Pair(
                            NetworkUtils.getErrorType(result.code(), result.errorBody()!!.charStream().readText()),
                            result.code(),
                            result.errorBody(),
                            result.message()
                        )
                    }
                } catch (e: Exception) {
                    Timber.e(e)
                    RaftrResponse.Error("No Internet", 0)
                }
                if (response is RaftrResponse.Success) {
                    uploadOperations--
                    coverPk = (response.data as ImageResponse).pk
                    // The image upload has not started yet at this point, and imagePk was cleared
                    // at the start of this call, so success is not reported here.
                    if (uploadOperations == 0 && imagePk != null) {
                        raftComposerStatesChannel.send(
                            RaftComposerState.OnUploadImageSuccess
                        )
                    }
                } else {
                    // Error, Pair and EmptySuccess results all count as a failed upload.
                    uploadOperations--
                    raftComposerStatesChannel.send(RaftComposerState.OnUploadImageFailed)
                    handleLoading(LoadingState.OnIdle)
                    // A failed cover ends the call before the image upload starts, leaving both
                    // coverPk and imagePk null.
                    return@launch
                }
            }

            // The counter goes from 0 to 1 for the image; a successful finish brings it back to 0,
            // which sends OnUploadImageSuccess with imagePk set and coverPk set if a cover was
            // uploaded.
            uploadOperations++
            val response = try {
                val result = repository.uploadImage(image!!)
                if (result.isSuccessful) {
                    val body = result.body()
                    if (body != null) {
                        RaftrResponse.Success(body)
                    } else if (result.code() == 204) {
                        RaftrResponse.EmptySuccess
                    } else {
                        RaftrResponse.Error("Invalid response!", -999)
                    }
                } else {
                    RaftrResponse.Pair(
                        NetworkUtils.getErrorType(result.code(), result.errorBody()!!.charStream().readText()),
                        result.code(),
                        result.errorBody(),
                        result.message()
                    )
                }
            } catch (e: Exception) {
                Timber.e(e)
                RaftrResponse.Error("No Internet", 0)
            }
            if (response is RaftrResponse.Success) {
                uploadOperations--
                imagePk = (response.data as ImageResponse).pk
                if (uploadOperations == 0) {
                    raftComposerStatesChannel.send(RaftComposerState.OnUploadImageSuccess)
                }
            } else {
                // On failure imagePk stays null, while coverPk may still hold a cover uploaded
                // earlier in this call.
                uploadOperations--
                raftComposerStatesChannel.send(RaftComposerState.OnUploadImageFailed)
            }
            handleLoading(LoadingState.OnIdle)
        }
    }
}
