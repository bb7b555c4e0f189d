/*
 * Holds the state of the list item composer screens and runs their requests. Each result is sent
 * as a ListItemComposerState over a buffered channel, which screens collect through composerState.
 * Saving uploads any new media first, then creates or edits the item, and afterwards replaces
 * currentItem with the server's copy so later saves edit it. User search pages through results and
 * drops stale replies, and places come from a Places client made on first use. Failures become
 * OnError with a shared title and the server's detail where it can be read.
 */
package com.dorralia.raftr.composer.list

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import androidx.lifecycle.viewModelScope
import com.dorralia.raftr.R
import com.dorralia.raftr.RaftrApplication
import com.dorralia.raftr.api.entities.ContentList
import com.dorralia.raftr.api.entities.ListItem
import com.dorralia.raftr.api.entities.Location
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.body.CreateListItemBody
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.base.LoadingState
import com.dorralia.raftr.base.extractErrorDetail
import com.dorralia.raftr.common.RaftrResponse
import com.dorralia.raftr.common.extensions.raftrCall
import com.dorralia.raftr.repository.user.UserRepository
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.AutocompleteSessionToken
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest
import com.google.android.libraries.places.api.net.FindCurrentPlaceRequest
import com.google.android.libraries.places.api.net.PlacesClient
import java.util.Calendar
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * The item being added to or edited in a content list (item, task, person or place). Values that
 * the screens read as properties and also set through setX() have both forms.
 */
class ListItemComposerViewModel(
    private val repository: ListItemComposerRepository,
    private val userRepository: UserRepository
) : BaseViewModel() {

    /**
     * trySend on a buffered channel fails only when the buffer is full, and that state is then
     * dropped. receiveAsFlow hands each state to one collector, and states sent while no screen
     * collects wait in the buffer.
     */
    private val stateChannel = Channel<ListItemComposerState>(Channel.BUFFERED)
    val composerState: Flow<ListItemComposerState> = stateChannel.receiveAsFlow()

    /** The list the item belongs to. */
    var contentList: ContentList? = null
        @JvmName("contentListValue") get
        @JvmName("contentListValue") set
    fun setContentList(contentList: ContentList?) { this.contentList = contentList }

    /** The item being edited, or null for a new one. */
    var currentItem: ListItem? = null
        @JvmName("currentItemValue") get
        @JvmName("currentItemValue") set
    fun setCurrentItem(item: ListItem?) { currentItem = item }

    /** The picked image or video, or the shown media of the edited item. */
    var mediaUri: Uri? = null
        @JvmName("mediaUriValue") get
        @JvmName("mediaUriValue") set
    fun setMediaUri(uri: Uri?) { mediaUri = uri }

    /** True once new media was picked, which is uploaded before the item is saved. */
    var isUploadNeeded = false
        @JvmName("isUploadNeededValue") get
        @JvmName("setUploadNeededValue") set
    fun setUploadNeeded(value: Boolean) { isUploadNeeded = value }

    /**
     * Used by processItem to choose the upload: true sends mediaUri as an image, false as a video.
     */
    private var isImage = true
    fun setImage(isImage: Boolean) { this.isImage = isImage }

    var isSocialProfilesVisible = false
        @JvmName("isSocialProfilesVisibleValue") get
        @JvmName("setSocialProfilesVisibleValue") set
    fun setSocialProfilesVisible(value: Boolean) { isSocialProfilesVisible = value }
    var isAddressVisible = false
    var isContactInfoVisible = false
    var isTitleDepartmentVisible = false

    var itemLocation: Location? = null
        @JvmName("itemLocationValue") get
        @JvmName("itemLocationValue") set
    fun setItemLocation(location: Location?) { itemLocation = location }

    // region person
    var prefix: String? = null
    var selectedProfile: Profile? = null
    private var communityPk = 0
    var usersQuery: String? = null
        @JvmName("usersQueryValue") get
        @JvmName("usersQueryValue") set
    fun setUsersQuery(query: String?) { usersQuery = query }
    /**
     * The page loadUsers asks for next. It only moves on once a reply for that page is accepted.
     */
    private var usersPage = 1
    private var hasMoreUsers = true
    private val loadedUsers = ArrayList<Profile>()

    fun setCommunityPk(pk: Int) { communityPk = pk }
    // endregion

    // region task
    /** The task's deadline, or null when it has none. */
    var taskDeadline: Calendar? = null

    /** 0 no reminder, 1 an hour before, 2 a day before, 3 two days before the deadline. */
    var taskReminderOption = 0

    /** A copy of the deadline, or tomorrow at the next full hour when there is none. */
    val taskDeadlineOrDefault: Calendar
        get() = (taskDeadline?.clone() as Calendar?) ?: Calendar.getInstance().apply {
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            // The minutes and smaller fields are cleared first, so adding 25 hours lands at the
            // next full hour a day later. For example, at 14:37 this gives 15:00 tomorrow.
            add(Calendar.HOUR_OF_DAY, 25)
        }

    /** When the reminder of the deadline goes out, or null without deadline or reminder. */
    val reminderDate: Calendar?
        get() {
            // Works on a clone, so taskDeadline itself is never moved. With a deadline of Friday
            // 18:00, option 1 gives Friday 17:00, option 2 Thursday 18:00 and option 3 Wednesday
            // 18:00. Option 0 or any other value gives null.
            val deadline = taskDeadline?.clone() as Calendar? ?: return null
            when (taskReminderOption) {
                1 -> deadline.add(Calendar.HOUR_OF_DAY, -1)
                2 -> deadline.add(Calendar.DAY_OF_MONTH, -1)
                3 -> deadline.add(Calendar.DAY_OF_MONTH, -2)
                else -> return null
            }
            return deadline
        }
    // endregion

    private var placesClient: PlacesClient? = null
    /**
     * One session token is shared by every autocomplete request for the life of the view model.
     */
    private val autocompleteToken = AutocompleteSessionToken.newInstance()

    private fun emit(state: ListItemComposerState) {
        stateChannel.trySend(state)
    }

    /**
     * The finally block sets the idle state whether the block ends normally, throws or is
     * cancelled.
     */
    private fun launchWithLoading(block: suspend () -> Unit) {
        viewModelScope.launch {
            handleLoading(LoadingState.Loading)
            try {
                block()
            } finally {
                handleLoading(LoadingState.OnIdle)
            }
        }
    }

    /**
     * A Pair's error body is read as text and passed to extractErrorDetail. When there is no body
     * or no detail comes back, the response's own message is used. Any other kind of failure gives
     * a null message.
     */
    private fun onFailure(response: RaftrResponse<*>) {
        val message = when (response) {
            is RaftrResponse.Error -> response.message
            is RaftrResponse.Pair -> response.errorBody?.string()?.let { extractErrorDetail(it) } ?: response.message
            else -> null
        }
        emit(ListItemComposerState.OnError(RaftrApplication.getRaftrApplication().getString(R.string.oops_title), message))
    }

    /** Reloads the edited item. */
    fun getListItem() {
        val pk = currentItem?.pk ?: return
        launchWithLoading {
            when (val response = repository.getListItem(pk)) {
                is RaftrResponse.Success -> {
                    currentItem = response.data
                    emit(ListItemComposerState.OnGetListItemSuccess(response.data))
                }
                else -> onFailure(response)
            }
        }
    }

    /** Uploads new media first, then creates the item or saves the edited one. */
    fun processItem(body: CreateListItemBody) = launchWithLoading {
        // If the upload fails, the item is not saved and the failure is reported. isUploadNeeded
        // stays true, so the next call uploads again.
        var itemBody = body
        val uri = mediaUri
        // Exactly one media id is set: an uploaded image clears the video id, and an uploaded
        // video clears the image id. Without new media, the body is sent as the caller built it.
        if (isUploadNeeded && uri != null) {
            if (isImage) {
                when (val response = repository.uploadImage(uri)) {
                    is RaftrResponse.Success -> itemBody = body.withMedia(response.data.pk, null)
                    else -> return@launchWithLoading onFailure(response)
                }
            } else {
                when (val response = repository.uploadVideo(uri)) {
                    is RaftrResponse.Success -> itemBody = body.withMedia(null, response.data.pk)
                    else -> return@launchWithLoading onFailure(response)
                }
            }
        }
        // Captured once, so the success state names the action taken even though currentItem is
        // replaced below. After a create, currentItem holds the new item, so a later processItem
        // call edits it rather than creating another.
        val editing = currentItem
        val response = if (editing != null) repository.editListItem(editing.pk, itemBody) else repository.createListItem(itemBody)
        when (response) {
            is RaftrResponse.Success -> {
                // Cleared so that saving again does not upload the same media a second time.
                isUploadNeeded = false
                currentItem = response.data
                emit(
                    if (editing != null) ListItemComposerState.OnEditListItemSuccess(response.data)
                    else ListItemComposerState.OnCreateListItemSuccess(response.data)
                )
            }
            else -> onFailure(response)
        }
    }

    /**
     * Copies every constructor field except the two media ids, then sets profileId, prefix and
     * addressLine1 from the original. Any field added to CreateListItemBody must also be copied
     * here, or it is lost whenever media is uploaded. The this@withMedia qualifier reads the
     * body's taskDeadline and prefix, not the view model's properties of the same names.
     */
    private fun CreateListItemBody.withMedia(imageId: Int?, videoId: Int?) = CreateListItemBody(
        id, title, description, url, imageId, videoId, titleForEmail, email, phone, personTitle,
        department, itemType, socialMedia, googlePlaceId, addressTitle, isTask, this@withMedia.taskDeadline, taskReminderDate
    ).also {
        it.profileId = profileId
        it.prefix = this@withMedia.prefix
        it.addressLine1 = addressLine1
    }

    fun deleteListItem() {
        val pk = currentItem?.pk ?: return
        launchWithLoading {
            when (val response = repository.deleteListItem(pk)) {
                is RaftrResponse.Success, RaftrResponse.EmptySuccess -> emit(ListItemComposerState.OnDeleteListItemSuccess)
                else -> onFailure(response)
            }
        }
    }

    // region users
    /** The first page of app users matching the query. */
    fun getRaftrUsers() {
        // Resetting to page 1 means any reply still in flight for a later page is dropped in
        // loadUsers.
        usersPage = 1
        hasMoreUsers = true
        loadUsers()
    }

    fun getRaftrUsersNextPage() {
        // Does nothing once a reply has had no next link. Calls made while a page is loading are
        // not blocked. If two calls both ask for page 2, the first reply moves usersPage to 3 and
        // the second reply is then dropped.
        if (hasMoreUsers) loadUsers()
    }

    private fun loadUsers() {
        // The page and query are captured before the request, so the reply can be checked against
        // the values current when it arrives.
        val page = usersPage
        val query = usersQuery.orEmpty()
        viewModelScope.launch {
            val response = raftrCall { userRepository.getRaftrUsers(0, query, communityPk, page, USERS_LIMIT) }
            if (response !is RaftrResponse.Success) return@launch onFailure(response)
            // A reply is dropped when the query has changed or another reply has already moved the
            // page on. For example, once the query changes from an to ann, the reply for an is
            // ignored.
            if (query != usersQuery.orEmpty() || page != usersPage) return@launch
            hasMoreUsers = response.data.links.next != null
            usersPage = page + 1
            // Page 1 replaces the loaded users and emits just that page. Later pages are appended,
            // and a copy of the whole list is emitted, so the list a screen holds does not change
            // when more pages arrive.
            if (page == 1) {
                loadedUsers.clear()
                loadedUsers.addAll(response.data.result)
                emit(ListItemComposerState.OnGetUsersSuccess(response.data.result))
            } else {
                loadedUsers.addAll(response.data.result)
                emit(ListItemComposerState.OnGetUsersNextPageSuccess(ArrayList(loadedUsers)))
            }
        }
    }

    /** Loads the picked user's profile into selectedProfile. */
    fun getProfile(pk: String) = launchWithLoading {
        when (val response = raftrCall { userRepository.getProfile(pk) }) {
            is RaftrResponse.Success -> {
                selectedProfile = response.data
                emit(ListItemComposerState.OnGetProfileSuccess)
            }
            else -> onFailure(response)
        }
    }
    // endregion

    // region locations
    fun getListItemSuggestedLocations() = launchWithLoading {
        when (val response = repository.getSuggestedLocations(1)) {
            is RaftrResponse.Success -> emit(ListItemComposerState.OnSuggestedLocationsReceived(response.data.result))
            else -> onFailure(response)
        }
    }

    /** Turns a picked Google place into the app's location and makes it the item's. */
    fun getLocation(placeId: String?) = launchWithLoading {
        // itemLocation is set before the state is sent, so a screen reacting to the state can read
        // either one.
        when (val response = repository.getLocation(placeId)) {
            is RaftrResponse.Success -> {
                itemLocation = response.data
                emit(ListItemComposerState.OnLocationCreated(response.data))
            }
            else -> onFailure(response)
        }
    }

    /**
     * The client is made once and kept. Using the application context keeps the view model from
     * holding on to a screen.
     */
    private fun places(context: Context): PlacesClient =
        placesClient ?: Places.createClient(context.applicationContext).also { placesClient = it }

    fun findPlaces(context: Context, query: String?) {
        val request = FindAutocompletePredictionsRequest.builder()
            .setSessionToken(autocompleteToken)
            .setQuery(query)
            .build()
        // A failed search is only logged, and no OnError state is sent.
        places(context).findAutocompletePredictions(request)
            .addOnSuccessListener { emit(ListItemComposerState.OnPredictionsReceived(it.autocompletePredictions)) }
            .addOnFailureListener { Timber.e(it) }
    }

    /**
     * The permission lint check is silenced, so callers must have location permission granted
     * before calling. A failure is only logged.
     */
    @SuppressLint("MissingPermission")
    fun getCurrentPlace(context: Context) {
        val fields = listOf(Place.Field.ID, Place.Field.DISPLAY_NAME, Place.Field.LOCATION, Place.Field.FORMATTED_ADDRESS)
        places(context).findCurrentPlace(FindCurrentPlaceRequest.builder(fields).build())
            .addOnSuccessListener { emit(ListItemComposerState.OnNearbyLocationsReceived(it.placeLikelihoods)) }
            .addOnFailureListener { Timber.e(it) }
    }
    // endregion

    private companion object {
        const val USERS_LIMIT = 20
    }
}
