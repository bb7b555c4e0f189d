/*
 * Holds everything one composer screen has entered and turns it into create or update requests for
 * posts, events, polls and lists. Screens fill fields and setters while editing and then call a
 * create or update method. That method runs in viewModelScope behind the loading indicator,
 * uploads picked media first, builds a PostBody and reports the outcome as a PostComposerState
 * through a buffered channel that the activity collects. Attachment uploads, user search, alias
 * tokens and Places lookups run on their own and report through the same channel.
 */
package com.dorralia.raftr.composer

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import androidx.lifecycle.viewModelScope
import com.dorralia.raftr.R
import com.dorralia.raftr.RaftrApplication
import com.dorralia.raftr.api.GsonForceNull
import com.dorralia.raftr.api.entities.Attachment
import com.dorralia.raftr.api.entities.ContentList
import com.dorralia.raftr.api.entities.EventLocation
import com.dorralia.raftr.api.entities.ImageResponse
import com.dorralia.raftr.api.entities.ListItem
import com.dorralia.raftr.api.entities.Location
import com.dorralia.raftr.api.entities.PollOption
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.api.entities.Topic
import com.dorralia.raftr.api.entities.VideoResponse
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.base.LoadingState
import com.dorralia.raftr.common.RaftrResponse
import com.dorralia.raftr.composer.entities.EventBody
import com.dorralia.raftr.composer.entities.PostBody
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.AutocompleteSessionToken
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest
import com.google.android.libraries.places.api.net.FindCurrentPlaceRequest
import com.google.android.libraries.places.api.net.PlacesClient
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import okhttp3.MultipartBody
import timber.log.Timber

/**
 * The state of one composer screen (post, event, poll, list or repost) and its backend calls.
 * Values that the screens read both as properties and through getX() have both forms.
 */
class PostComposerViewModel(private val repository: PostComposerRepository) : BaseViewModel() {

    /**
     * Buffered, so emitting never suspends the caller; each state reaches only one collector.
     */
    private val composerChannel = Channel<PostComposerState>(Channel.BUFFERED)
    val composerState: Flow<PostComposerState> = composerChannel.receiveAsFlow()

    /** The post being edited, or null for a new one. */
    var post: Post? = null
        /**
         * The renamed JVM getter keeps the property from clashing with the explicit getPost()
         * below.
         */
        @JvmName("postValue") get
    fun getPost(): Post? = post

    var isAnnouncement: Boolean = false
        @JvmName("isAnnouncementValue") get
    fun isAnnouncement(): Boolean = isAnnouncement

    var selectedRaft: Raft? = null
        @JvmName("selectedRaftValue") get
    fun getSelectedRaft(): Raft? = selectedRaft

    var room: Room? = null
        @JvmName("roomValue") get
        /**
         * room renames its setter as well, because setRoom(room) is declared explicitly.
         */
        @JvmName("roomValue") set
    fun getRoom(): Room? = room
    fun setRoom(room: Room?) {
        this.room = room
    }

    var topics: List<Topic>? = null
        @JvmName("topicsValue") get
    fun getTopics(): List<Topic>? = topics

    /** Display name to "[[name]]<<pk>>" markup of every user tagged in this composer. */
    val tags: MutableMap<String, String> = HashMap()
        @JvmName("tagsValue") get
    fun getTags(): MutableMap<String, String> = tags

    /** Picked images, GIFs and videos, each a one-entry map keyed by its media kind. */
    var attachedMedia: MutableList<HashMap<String, Uri>> = ArrayList()
        @JvmName("attachedMediaValue") get
    fun getAttachedMedia(): MutableList<HashMap<String, Uri>> = attachedMedia

    /** Uploaded file attachments. */
    val attachments: MutableList<Attachment> = ArrayList()
        @JvmName("attachmentsValue") get
    fun getAttachments(): MutableList<Attachment> = attachments

    /** Paths of picked files whose upload has not finished. */
    val attachmentsToUpload: MutableList<String> = ArrayList()
        @JvmName("attachmentsToUploadValue") get
    fun getAttachmentsToUpload(): MutableList<String> = attachmentsToUpload
    /**
     * Paths whose upload is running right now. uploadAttachments adds to it so the same path is
     * never uploaded twice at once, and finishUpload removes it.
     */
    private val uploadingPaths = HashSet<String>()

    /**
     * Counts finished and pending files together, e.g. 2 uploaded plus 1 queued gives 3.
     */
    val attachmentsCount: Int
        get() = attachments.size + attachmentsToUpload.size

    var crossPostRafts: List<Raft>? = null
    /**
     * getTokenForAlias fills aliasToken only for the alias that is still selected when the reply
     * arrives.
     */
    var selectedAlias: Profile? = null
    var aliasToken: String? = null

    /**
     * Set only by uploadMedia: the edited post's images plus new uploads, and the video that was
     * last put in a body.
     */
    var uploadedImages: List<ImageResponse> = emptyList()
        private set
    var uploadedVideo: VideoResponse? = null
        private set

    /**
     * When set, its pk goes into every body as repostId.
     */
    private var rePost: Post? = null

    // region list
    var contentList: ContentList? = null
    /**
     * Sent as list_type when createList runs.
     */
    var listType: Int = 1
    var listItems: List<ListItem>? = null
        private set
    var listTasks: List<ListItem>? = null
        private set
    // endregion

    // region poll
    var allowCustomOptions = false
    var approveCustomOption = false
    var currentPollOption: PollOption? = null
    var pollOptions: List<PollOption> = emptyList()
    /**
     * 1 means voter names are shown; createPoll sends show_voter_names as this value equal to 1.
     */
    var pollVoterVisibility = 1
    var pollReminderOption = 0

    /** A copy, so a picker edits it freely until the chosen date is set back. */
    var pollEndDate: Calendar = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 7) }
        get() = field.clone() as Calendar
    // endregion

    // region event
    private var startDate: Calendar? = null
    private var endDate: Calendar? = null
    private var allDay = false
    private var recurrences: String? = null
    private var eventLocation: Location? = null
    private var checkInAttendees = false
    private var checkOutAttendees = false
    private var allowSelfCheckIn = false
    private var adminCheckInAllowed = false
    private var qrScanCheckInAllowed = false
    private var locationCheckInAllowed = false
    private var manualCheckInAllowed = false
    private var adminCheckOutAllowed = false
    private var manualCheckOutAllowed = false
    private var qrScanCheckOutAllowed = false
    private var automaticCheckOutAllowed = false
    private var selfCheckInType = 1
    private var selfCheckOutType = 1
    /**
     * Window lengths for check-in and check-out, counted in the matching unit strings below;
     * millis converts each pair.
     */
    private var selfCheckInStartTime = 0
    private var selfCheckInEndTime = 0
    private var checkOutStartTime = 0
    private var checkOutEndTime = 0
    /**
     * An empty unit counts as minutes in millis.
     */
    private var selfCheckInStartUnit = ""
    private var selfCheckInEndUnit = ""
    private var checkOutStartUnit = ""
    private var checkOutEndUnit = ""
    /**
     * Both are sent only when true; false becomes null in the body.
     */
    private var editParentRecurrence = false
    private var promoteToParent = false

    fun getStartDate(): Calendar? = startDate
    fun setStartDate(date: Calendar?) { startDate = date }
    fun getEndDate(): Calendar? = endDate
    fun setEndDate(date: Calendar?) { endDate = date }
    fun isAllDay(): Boolean = allDay
    fun setAllDay(allDay: Boolean) { this.allDay = allDay }
    fun getRecurrences(): String? = recurrences
    fun setRecurrences(recurrences: String?) { this.recurrences = recurrences }
    fun setEventLocation(location: Location?) { eventLocation = location }
    fun getCheckInAttendees(): Boolean = checkInAttendees
    fun setCheckInAttendees(value: Boolean) { checkInAttendees = value }
    fun setCheckOutAttendees(value: Boolean) { checkOutAttendees = value }
    fun setAllowSelfCheckIn(value: Boolean) { allowSelfCheckIn = value }
    fun setAdminCheckInAllowed(value: Boolean) { adminCheckInAllowed = value }
    fun setQrScanCheckInAllowed(value: Boolean) { qrScanCheckInAllowed = value }
    fun setLocationCheckInAllowed(value: Boolean) { locationCheckInAllowed = value }
    fun setManualCheckInAllowed(value: Boolean) { manualCheckInAllowed = value }
    fun setAdminCheckOutAllowed(value: Boolean) { adminCheckOutAllowed = value }
    fun setManualCheckOutAllowed(value: Boolean) { manualCheckOutAllowed = value }
    fun setQrScanCheckOutAllowed(value: Boolean) { qrScanCheckOutAllowed = value }
    fun setAutomaticCheckOutAllowed(value: Boolean) { automaticCheckOutAllowed = value }
    fun getSelfCheckInType(): Int = selfCheckInType
    fun setSelfCheckInType(type: Int) { selfCheckInType = type }
    fun getSelfCheckOutType(): Int = selfCheckOutType
    fun setSelfCheckOutType(type: Int) { selfCheckOutType = type }
    fun getSelfCheckInStartTime(): Int = selfCheckInStartTime
    fun setSelfCheckInStartTime(time: Int) { selfCheckInStartTime = time }
    fun getSelfCheckInEndTime(): Int = selfCheckInEndTime
    fun setSelfCheckInEndTime(time: Int) { selfCheckInEndTime = time }
    fun getCheckOutStartTime(): Int = checkOutStartTime
    fun setCheckOutStartTime(time: Int) { checkOutStartTime = time }
    fun getCheckOutEndTime(): Int = checkOutEndTime
    fun setCheckOutEndTime(time: Int) { checkOutEndTime = time }
    fun getSelfCheckInStartUnit(): String = selfCheckInStartUnit
    fun setSelfCheckInStartUnit(unit: String) { selfCheckInStartUnit = unit }
    fun getSelfCheckInEndUnit(): String = selfCheckInEndUnit
    fun setSelfCheckInEndUnit(unit: String) { selfCheckInEndUnit = unit }
    fun getCheckOutStartUnit(): String = checkOutStartUnit
    fun setCheckOutStartUnit(unit: String) { checkOutStartUnit = unit }
    fun getCheckOutEndUnit(): String = checkOutEndUnit
    fun setCheckOutEndUnit(unit: String) { checkOutEndUnit = unit }
    fun setEditParentRecurrence(value: Boolean) { editParentRecurrence = value }
    fun setPromoteToParent(value: Boolean) { promoteToParent = value }
    // endregion

    private var placesClient: PlacesClient? = null
    /**
     * One session token is shared by every autocomplete request this view model makes.
     */
    private val autocompleteToken = AutocompleteSessionToken.newInstance()

    /**
     * The last user search, kept so loadMoreUsers can page through the same query.
     */
    private var usersQuery = ""
    private var usersCommunityPk = 0

    /** Hands every state to [composer] while the collecting coroutine runs. */
    suspend fun onCreateCollection(composer: ComposerActivity) {
        // Never returns on its own, since composerChannel is never closed; cancelling the
        // collecting coroutine ends it.
        composerState.collect { composer.handleComposerState(it) }
    }

    private fun emit(state: PostComposerState) {
        // trySend's result is ignored, so a state that meets a full buffer is not delivered.
        composerChannel.trySend(state)
    }

    fun setRePost(rePost: Post) {
        this.rePost = rePost
    }

    fun setListItems(items: List<ListItem>?) { listItems = items }

    fun setListTasks(tasks: List<ListItem>?) { listTasks = tasks }

    /**
     * upsert replaces the item with the same pk in place, or appends it; e.g. items with pks 3 and
     * 5 plus an update for 5 keep their order 3, 5.
     */
    fun addOrUpdateItem(item: ListItem) { listItems = upsert(listItems, item) }

    /**
     * Matching is by pk; a null list stays null.
     */
    fun removeItem(item: ListItem) { listItems = listItems?.filter { it.pk != item.pk } }

    fun addOrUpdateTask(item: ListItem) { listTasks = upsert(listTasks, item) }

    fun removeTask(item: ListItem) { listTasks = listTasks?.filter { it.pk != item.pk } }

    /**
     * Always returns a new list, so a null or empty input gives a one-item list.
     */
    private fun upsert(list: List<ListItem>?, item: ListItem): List<ListItem> {
        val items = list.orEmpty().toMutableList()
        val index = items.indexOfFirst { it.pk == item.pk }
        if (index >= 0) items[index] = item else items.add(item)
        return items
    }

    fun pollContainsImages(): Boolean = pollOptions.any { it.media != null }

    /** Replaces each tagged display name in [text] with its tag markup. */
    fun replaceTags(text: String): String {
        if (tags.isEmpty()) return text
        // Longest names come first, so with tags for Ann and Anna the text Anna matches whole
        // instead of leaving a stray a. Names are escaped so that dots or brackets match
        // literally.
        val pattern = tags.keys.sortedByDescending { it.length }.joinToString("|") { Regex.escape(it) }
        // One pass, so markup already inserted is not matched again.
        return Regex(pattern).replace(text) { tags[it.value] ?: it.value }
    }

    // region attachments
    fun addAttachment(path: String) {
        // Only queued; nothing is uploaded until uploadAttachments runs.
        attachmentsToUpload.add(path)
    }

    fun removeAttachmentPath(path: String) {
        // Removing a path while it uploads makes uploadAttachments discard the finished result.
        attachmentsToUpload.remove(path)
    }

    fun removeAttachment(attachment: Attachment) {
        attachments.remove(attachment)
    }

    /** Uploads every queued file not already being uploaded, one after the other. */
    fun uploadAttachments() {
        // HashSet.add returns false for a path that is already uploading, so repeat calls skip it
        // while new paths are marked in the same step.
        val paths = attachmentsToUpload.filter { uploadingPaths.add(it) }
        if (paths.isEmpty()) return
        viewModelScope.launch {
            // Files go one at a time in queue order; a failure on one does not stop the rest.
            for (path in paths) {
                emit(PostComposerState.UploadAttachmentStartedEvent(path))
                val file = File(path)
                // A file over MAX_ATTACHMENT_SIZE leaves the queue without a request being made.
                if (file.length() > MAX_ATTACHMENT_SIZE) {
                    finishUpload(path)
                    emit(PostComposerState.AttachmentFileSizeExceeded(path))
                    continue
                }
                val response = repository.uploadAttachment(file)
                // Read before finishUpload removes the path, which would otherwise hide whether
                // the user deleted it in the meantime.
                val stillWanted = attachmentsToUpload.contains(path)
                finishUpload(path)
                if (response is RaftrResponse.Success) {
                    if (stillWanted) {
                        // Keeps the server's attachment but records the local path it came from.
                        val attachment = response.data.copy(path = path)
                        attachments.add(attachment)
                        emit(PostComposerState.AttachmentUploadSuccess(attachment))
                    }
                } else {
                    emit(PostComposerState.AttachmentUploadFailed(path))
                }
            }
        }
    }

    private fun finishUpload(path: String) {
        uploadingPaths.remove(path)
        attachmentsToUpload.remove(path)
    }
    // endregion

    fun getTokenForAlias() {
        // With no alias chosen there is nothing to fetch, and aliasToken keeps its last value.
        val aliasPk = selectedAlias?.pk ?: return
        viewModelScope.launch {
            // A reply for an alias that was replaced in the meantime is ignored rather than
            // stored.
            when (val response = repository.getAliasToken(aliasPk)) {
                is RaftrResponse.Success -> if (selectedAlias?.pk == aliasPk) aliasToken = response.data.token
                else -> handleError(response)
            }
        }
    }

    fun searchUsers(communityPk: Int, query: String) {
        usersCommunityPk = communityPk
        usersQuery = query
        // A new search restarts at page one.
        loadUsers(1)
    }

    fun loadMoreUsers(page: Int) {
        // Scrolling with an empty query loads nothing more.
        if (usersQuery.isNotEmpty()) loadUsers(page)
    }

    private fun loadUsers(page: Int) {
        // Captured before launching, so a reply is emitted only if no newer search has replaced
        // it; failures are not reported.
        val query = usersQuery
        viewModelScope.launch {
            val response = repository.searchUsers(usersCommunityPk, query, page)
            if (response is RaftrResponse.Success && query == usersQuery) {
                emit(PostComposerState.OnSearchUsersSuccess(response.data.result))
            }
        }
    }

    // region post
    /** The body shared by every kind of post: raft or room, alias, topics, cross-posts, files. */
    fun getPostBody(title: String?, text: String?): PostBody = PostBody(selectedRaft?.pk, title, text).apply {
        // The body carries both a raft id and a room id; either can be null.
        chatroomId = room?.pk
        aliasId = selectedAlias?.pk
        // Empty lists rather than null, so the body always has topic, cross-post and attachment id
        // lists.
        topicIds = topics?.mapTo(ArrayList()) { it.pk } ?: ArrayList()
        // Any raft whose pk is null is left out.
        crosspostedRaftIds = crossPostRafts?.mapNotNullTo(ArrayList()) { it.pk } ?: ArrayList()
        attachmentIds = attachments.mapTo(ArrayList()) { it.pk }
        repostId = rePost?.pk
    }

    /** Uploads the picked media of an announcement's post and hands its body back to the screen. */
    fun checkAttachedMedia(postBody: PostBody) = launchWithLoading {
        // When an upload fails nothing is emitted; uploadMedia has already shown the error.
        if (uploadMedia(postBody)) emit(PostComposerState.OnAnnouncementMediaUploaded(postBody))
    }

    /**
     * createPost and updatePost follow the same path; send chooses create or update by whether
     * post is set.
     */
    fun createPost(title: String? = null, text: String?) = launchWithLoading {
        val body = getPostBody(title, text)
        if (uploadMedia(body)) send(body)
    }

    fun updatePost(title: String? = null, text: String?) = launchWithLoading {
        val body = getPostBody(title, text)
        if (uploadMedia(body)) send(body)
    }

    fun createEvent(title: String?, description: String?, conferenceLink: String?, hostedBy: String?, ticketingLink: String?) =
        launchWithLoading {
            val body = getPostBody(title, description)
            body.event = eventBody(title, description, conferenceLink, hostedBy, ticketingLink)
            if (uploadMedia(body)) send(body)
        }

    fun updateEvent(title: String?, description: String?, conferenceLink: String?, hostedBy: String?, ticketingLink: String?) =
        launchWithLoading {
            val body = getPostBody(title, description)
            body.event = eventBody(title, description, conferenceLink, hostedBy, ticketingLink)
            body.editParentRecurrence = editParentRecurrence.takeIf { it }
            if (uploadMedia(body)) send(body)
        }

    /** [optionMedias] holds one image per option, in option order, or nothing. */
    fun createPoll(question: String, description: String, optionMedias: List<MultipartBody.Part>) = launchWithLoading {
        // Option images are uploaded first and in order; the first failure shows its error and
        // stops before anything is posted.
        val imageIds = ArrayList<Int>()
        for (part in optionMedias) {
            when (val response = repository.uploadImage(part)) {
                is RaftrResponse.Success -> imageIds.add(response.data.pk)
                else -> return@launchWithLoading handleError(response)
            }
        }
        val body = getPostBody(question, description)
        // Option i takes the i-th uploaded id, and getOrNull gives null past the end; e.g. three
        // options with two images leave the third option's image_id null.
        body.poll = hashMapOf(
            "options" to pollOptions.mapIndexed { index, option ->
                hashMapOf("text" to option.text, "image_id" to imageIds.getOrNull(index))
            },
            "end_date" to formatDate(pollEndDate.time),
            "reminder_option" to pollReminderOption,
            "show_voter_names" to (pollVoterVisibility == 1),
            "allow_custom_options" to allowCustomOptions,
            "approve_custom_options" to approveCustomOption
        )
        // Unlike posts and events, a poll never passes through uploadMedia, so attachedMedia is
        // not sent with it.
        send(body)
    }

    /** Creates the empty list of the current type that the item composers add to. */
    fun createList() = launchWithLoading {
        // On success contentList holds the new list, whose pk updateList and
        // getContentListItemsAndTasks need.
        when (val response = repository.createContentList(listType)) {
            is RaftrResponse.Success -> contentList = response.data
            else -> handleError(response)
        }
    }

    /** Saves the list's title, text and cover, then posts it, or saves the edited post. */
    fun updateList(title: String, text: String) = launchWithLoading {
        // Without a created or loaded list, the method returns without a request or an error.
        val listPk = contentList?.pk ?: return@launchWithLoading
        val body = getPostBody(title, text)
        if (!uploadMedia(body)) return@launchWithLoading
        // The cover is the first uploaded or kept image, falling back to the edited list's image;
        // the video follows the same rule.
        val listBody = mapOf(
            "title" to title, "text" to text,
            "image_id" to (body.imageIds?.firstOrNull() ?: post?.contentList?.image?.pk),
            "video_id" to (body.videoId ?: post?.contentList?.video?.pk)
        )
        when (val response = repository.updateContentList(listPk, listBody)) {
            is RaftrResponse.Success -> {
                contentList = response.data
                body.contentListId = listPk
                // The media now belongs to the list, so the post body drops its own image and
                // video ids before it is sent.
                body.imageIds = null
                body.videoId = null
                send(body)
            }
            else -> handleError(response)
        }
    }

    /** Loads every item and every task of the edited list. */
    fun getContentListItemsAndTasks() {
        val listPk = contentList?.pk ?: return
        launchWithLoading {
            // Items load first, then tasks; a failed load shows its error and emits nothing for
            // that half.
            loadAllItems(listPk, false)?.let { emit(PostComposerState.OnListItemsReceived(it)) }
            loadAllItems(listPk, true)?.let { emit(PostComposerState.OnListTasksReceived(it)) }
        }
    }

    /**
     * Returns all pages joined, or null as soon as any page fails.
     */
    private suspend fun loadAllItems(listPk: Int, tasks: Boolean): List<ListItem>? {
        val items = ArrayList<ListItem>()
        var page = 1
        while (true) {
            when (val response = repository.getListItems(listPk, tasks, page)) {
                is RaftrResponse.Success -> {
                    items.addAll(response.data.result)
                    // Stops at the page with no next link; e.g. 120 items at 50 per page take
                    // three requests.
                    if (response.data.links.next == null) return items
                    page++
                }
                else -> {
                    handleError(response)
                    return null
                }
            }
        }
    }

    /** Creates the post, or saves the edited one. */
    private suspend fun send(body: PostBody) {
        // Read once, so the request and the emitted state agree even if post changes in the
        // meantime.
        val editing = post
        val response = if (editing != null) repository.updatePost(editing.pk, body) else repository.createPost(body)
        when (response) {
            is RaftrResponse.Success ->
                emit(if (editing != null) PostComposerState.OnPostUpdated(response.data) else PostComposerState.OnPostCreated(response.data))
            else -> handleError(response)
        }
    }

    /**
     * Uploads the picked media and puts it in [body] with the edited post's remaining images and
     * video. False when an upload failed; the error is then shown.
     */
    private suspend fun uploadMedia(body: PostBody): Boolean {
        // Starts from the edited post's images and video, so an edit keeps them and new uploads
        // are added after them.
        val images = ArrayList(post?.images.orEmpty())
        var video = post?.video
        // Iterates over a copy, so attachedMedia can change while uploads run.
        for (media in attachedMedia.toList()) {
            val image = media[ComposerActivity.IMAGE_MEDIA]
            val gif = media[ComposerActivity.GIPHY_MEDIA]
            val videoUri = media[ComposerActivity.VIDEO_MEDIA]
            // Maps that hold none of the three keys are skipped.
            val response = when {
                image != null -> repository.uploadImage(image)
                gif != null -> repository.uploadGiphy(gif.toString())
                videoUri != null -> repository.uploadVideo(videoUri)
                else -> continue
            }
            if (response !is RaftrResponse.Success) {
                handleError(response)
                // Stops at the first failure; media uploaded before it is not put in the body.
                return false
            }
            // A new video replaces the kept one, while images accumulate.
            when (val data = response.data) {
                is ImageResponse -> images.add(data)
                is VideoResponse -> video = data
            }
        }
        uploadedImages = images
        uploadedVideo = video
        // Always a list, possibly empty; videoId is null when there is no video.
        body.imageIds = images.mapTo(ArrayList()) { it.pk }
        body.videoId = video?.pk
        return true
    }

    /**
     * Every create, update and location lookup runs through this, so the loading state is set
     * before the work and reset after it.
     */
    private fun launchWithLoading(block: suspend () -> Unit) {
        viewModelScope.launch {
            handleLoading(LoadingState.Loading)
            // finally returns the indicator to idle also when block throws or the coroutine is
            // cancelled.
            try {
                block()
            } finally {
                handleLoading(LoadingState.OnIdle)
            }
        }
    }
    // endregion

    // region event body
    private fun eventBody(
        title: String?, description: String?, conferenceLink: String?, hostedBy: String?, ticketingLink: String?
    ): EventBody {
        // Without a start date the event begins now, at the moment the body is built.
        val start = startDate ?: Calendar.getInstance()
        // With no end date the event lasts one hour, e.g. a start at 10:00 ends at 11:00.
        val end = endDate ?: (start.clone() as Calendar).apply { add(Calendar.HOUR_OF_DAY, 1) }
        return EventBody(title, description).apply {
            startDate = formatDate(start.time)
            endDate = formatDate(end.time)
            isAllDay = allDay
            this.hostedBy = hostedBy?.ifEmpty { null }
            // Empty strings become null before they are wrapped.
            location = GsonForceNull(eventLocation?.googlePlaceId?.let { EventLocation(it) })
            recurrences = GsonForceNull(this@PostComposerViewModel.recurrences?.ifEmpty { null })
            videoConferenceUrl = GsonForceNull(conferenceLink?.ifEmpty { null })
            ticketingUrl = GsonForceNull(ticketingLink?.ifEmpty { null })
            promoteToParent = this@PostComposerViewModel.promoteToParent.takeIf { it }

            // Check-in needs both the attendee switch and self check-in; check-out also needs the
            // attendee switch.
            checkInAllowed = checkInAttendees && allowSelfCheckIn
            checkoutAllowed = checkInAttendees && checkOutAttendees
            if (checkInAllowed == true) {
                adminCheckInAllowed = this@PostComposerViewModel.adminCheckInAllowed
                manualCheckInAllowed = this@PostComposerViewModel.manualCheckInAllowed
                qrScanCheckInAllowed = this@PostComposerViewModel.qrScanCheckInAllowed
                locationCheckInAllowed = this@PostComposerViewModel.locationCheckInAllowed
                // Check-in opens before the start and closes after the end; check-out opens after
                // check-in closes and stays open for its own window.
                val checkInOpen = start.timeInMillis - millis(selfCheckInStartTime, selfCheckInStartUnit)
                val checkInClose = end.timeInMillis + millis(selfCheckInEndTime, selfCheckInEndUnit)
                // E.g. a 10:00 to 11:00 event with 30 minutes before and 15 minutes after opens
                // check-in at 09:30 and closes it at 11:15.
                checkInOpenTime = formatDate(Date(checkInOpen))
                checkInCloseTime = formatDate(Date(checkInClose))
                if (checkoutAllowed == true) {
                    adminCheckoutAllowed = adminCheckOutAllowed
                    manualCheckoutAllowed = manualCheckOutAllowed
                    qrScanCheckoutAllowed = qrScanCheckOutAllowed
                    automaticCheckoutAllowed = automaticCheckOutAllowed
                    val checkOutOpen = checkInClose + millis(checkOutStartTime, checkOutStartUnit)
                    checkoutOpenTime = formatDate(Date(checkOutOpen))
                    // E.g. with check-in closing at 11:15, a check-out start of 0 and a length of
                    // 1 hour, check-out runs from 11:15 to 12:15.
                    checkoutCloseTime = formatDate(Date(checkOutOpen + millis(checkOutEndTime, checkOutEndUnit)))
                }
            }
        }
    }

    /** [time] in the screen's unit (the min, hours, days or weeks string) as milliseconds. */
    private fun millis(time: Int, unit: String): Long {
        val context = RaftrApplication.getRaftrApplication()
        // Units are matched against localized resource strings, so callers must pass the same text
        // the screen shows; anything else, minutes included, counts as one minute.
        val minutes = when (unit) {
            context.getString(R.string.hours) -> 60L
            context.getString(R.string.days) -> 60L * 24
            context.getString(R.string.weeks) -> 60L * 24 * 7
            else -> 1L
        }
        // E.g. 2 hours gives 2 × 60 × 60,000 = 7,200,000 ms; the Long factors keep large values
        // from overflowing Int.
        return time * minutes * 60_000L
    }

    /**
     * Formats in UTC with milliseconds and a literal Z, so the device's time zone never shows in
     * the string.
     */
    private fun formatDate(date: Date): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(date)
    // endregion

    // region locations
    fun getEventSuggestedLocations() = launchWithLoading {
        // Only the first page of suggestions is requested.
        when (val response = repository.getSuggestedLocations(1)) {
            is RaftrResponse.Success -> emit(PostComposerState.OnSuggestedLocationsReceived(response.data.result))
            else -> handleError(response)
        }
    }

    /** Turns a picked Google place into the app's location and makes it the event's. */
    fun getLocation(placeId: String?) = launchWithLoading {
        when (val response = repository.getLocation(placeId)) {
            is RaftrResponse.Success -> {
                // Stored so that the next eventBody sends this location's Google place id.
                eventLocation = response.data
                emit(PostComposerState.OnLocationCreated(response.data))
            }
            else -> handleError(response)
        }
    }

    /**
     * Created on first use and then reused; the application context is passed rather than the
     * caller's.
     */
    private fun places(context: Context): PlacesClient =
        placesClient ?: Places.createClient(context.applicationContext).also { placesClient = it }

    fun findPlaces(context: Context, query: String?) {
        // Every query shares autocompleteToken, so all predictions fall into one session.
        val request = FindAutocompletePredictionsRequest.builder()
            .setSessionToken(autocompleteToken)
            .setQuery(query)
            .build()
        // Results arrive through Task listeners outside any coroutine; failures are only logged.
        places(context).findAutocompletePredictions(request)
            .addOnSuccessListener { emit(PostComposerState.OnPredictionsReceived(it.autocompletePredictions)) }
            .addOnFailureListener { Timber.e(it) }
    }

    /**
     * The caller must already hold location permission; the lint check is suppressed rather than
     * checked here.
     */
    @SuppressLint("MissingPermission")
    fun getCurrentPlace(context: Context) {
        // Only these four fields are requested for each likely place.
        val fields = listOf(Place.Field.ID, Place.Field.DISPLAY_NAME, Place.Field.LOCATION, Place.Field.FORMATTED_ADDRESS)
        places(context).findCurrentPlace(FindCurrentPlaceRequest.builder(fields).build())
            .addOnSuccessListener { emit(PostComposerState.OnNearbyLocationsReceived(it.placeLikelihoods)) }
            .addOnFailureListener { Timber.e(it) }
    }
    // endregion

    private companion object {
        /**
         * 25 MiB in bytes, compared with File.length().
         */
        const val MAX_ATTACHMENT_SIZE = 25L * 1024 * 1024
    }
}
