/*
 * Holds the composer's choices (target raft, existing post or new post body, delivery window and
 * audience) and turns them into repository requests, publishing each outcome as an
 * AnnouncementComposerState event on one channel exposed as a flow. Tag lookup pages through
 * results with tagsPage and hasMoreTags, so getTags must run before getTagsNextPage, and both need
 * a selected raft. shareAnnouncement first asks how many announcements the profile has left for
 * the computed notification date. It then either attaches the announcement to the existing post or
 * adds it to the pending post body and creates that post. Every request passes through
 * safeApiCall, which folds HTTP outcomes and exceptions into RaftrResponse values.
 */
package com.dorralia.raftr.composer

import androidx.lifecycle.viewModelScope
import com.dorralia.raftr.api.entities.Announcement
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.body.SharePostAnnouncementBody
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.base.LoadingState
import com.dorralia.raftr.common.RaftrResponse
import com.dorralia.raftr.composer.entities.PostBody
import com.dorralia.raftr.utils.NetworkUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlin.io.readText
import retrofit2.Response
import timber.log.Timber

class AnnouncementComposerViewModel(private val repository: AnnouncementComposerRepository)
                                                    : BaseViewModel() {

    /**
     * Levels 1, 3 and 4 keep a matching filter in updateAudienceLevel; any other value clears all
     * three filters.
     */
    private var audienceLevel: Int = 0
    private var audienceProfiles: List<String>? = null
    private var audienceTags: List<String>? = null
    private var customDeliveryWindow: Date? = null
    /**
     * Zero means "send in about 15 seconds"; any other value makes getNotificationDate use
     * customDeliveryWindow instead.
     */
    private var deliveryWindow: Int = 0
    private var onlineUsersOnly: Boolean? = null
    private var post: Post? = null
    /**
     * When non-null, shareAnnouncement creates a new post from this body instead of attaching the
     * announcement to post.
     */
    private var postBody: PostBody? = null
    private var selectedRaft: Raft? = null
    private var slug: String? = null

    /**
     * A default rendezvous channel, so each send suspends until a collector takes the event, and
     * receiveAsFlow hands each event to only one collector.
     */
    private val composerChannel = Channel<AnnouncementComposerState>()

    /**
     * The page number of the last requested tag page, starting at 1; hasMoreTags turns false once
     * a response carries no next link.
     */
    private var tagsPage = 1
    private var hasMoreTags = true

    fun getPost(): Post? {
        return this.post
    }

    fun setPost(post: Post?) {
        this.post = post
    }

    fun getSelectedRaft(): Raft? {
        return this.selectedRaft
    }

    fun setSelectedRaft(selectedRaft: Raft?) {
        this.selectedRaft = selectedRaft
    }

    fun getComposerFlow(): Flow<AnnouncementComposerState> {
        return composerChannel.receiveAsFlow()
    }

    fun getDeliveryWindow(): Int {
        return deliveryWindow
    }

    fun setDeliveryWindow(deliveryWindow: Int) {
        this.deliveryWindow = deliveryWindow
    }

    fun getCustomDeliveryWindow(): Date? {
        return customDeliveryWindow
    }

    fun setCustomDeliveryWindow(customDeliveryWindow: Date?) {
        this.customDeliveryWindow = customDeliveryWindow
    }

    fun getAudienceLevel(): Int {
        return audienceLevel
    }

    fun setAudienceLevel(audienceLevel: Int) {
        this.audienceLevel = audienceLevel
    }

    fun getAudienceProfiles(): List<String>? {
        return this.audienceProfiles
    }

    fun setAudienceProfiles(audienceProfiles: List<String>?) {
        this.audienceProfiles = audienceProfiles
    }

    fun getAudienceTags(): List<String>? {
        return this.audienceTags
    }

    fun setAudienceTags(audienceTags: List<String>?) {
        this.audienceTags = audienceTags
    }

    fun getPostBody(): PostBody? {
        return this.postBody
    }

    fun setPostBody(postBody: PostBody?) {
        this.postBody = postBody
    }

    // Wraps a repository call into a RaftrResponse, mapping failures to error results
    private suspend fun <T> safeApiCall(call: suspend () -> Response<T>): RaftrResponse<T> {
        return try {
            val response = call()
            if (response.isSuccessful) {
                val body = response.body()
                if (body != null) {
                    RaftrResponse.Success(body)
                }
                else if (response.code() == 204) {
                    RaftrResponse.EmptySuccess
                }
                else {
                    RaftrResponse.Error("Invalid response!", -999)
                }
            }
            else {
                // Non-success codes are classified by NetworkUtils from the status code and the
                // error body text.
                val errorType = NetworkUtils.getErrorType(response.code(),
                        response.errorBody()!!.charStream().readText())
                RaftrResponse.Pair(errorType, response.code(), response.errorBody(),
                        response.message())
            }
        } catch (e: Exception) {
            // Any exception thrown inside, whether from the call or from reading the error body,
            // becomes Error("No Internet", 0).
            Timber.e(e)
            RaftrResponse.Error("No Internet", 0)
        }
    }

    fun getTags(slug: String? = null) {
        // The slug is stored so that getTagsNextPage queries the same filter.
        this.slug = slug
        tagsPage = 1
        hasMoreTags = true

        viewModelScope.launch {
            handleLoading(LoadingState.Loading)

            val response = safeApiCall {
                // selectedRaft must be set; a null raft throws inside the lambda, which
                // safeApiCall turns into an Error, so no event is sent.
                repository.getTags(getSelectedRaft()!!.pk.toString(), slug, tagsPage)
            }

            when (response) {
                is RaftrResponse.Success -> {
                    hasMoreTags = response.data.links.next != null
                    val data = response.data.result
                    composerChannel.send(AnnouncementComposerState.OnTagsReceived(data))
                }
                else -> {}
            }

            handleLoading(LoadingState.OnIdle)
        }
    }

    fun getTagsNextPage() {
        if (!hasMoreTags) return

        // The page is advanced before the request so the coroutine reads the new value.
        tagsPage++

        viewModelScope.launch {
            handleLoading(LoadingState.Loading)

            val response = safeApiCall {
                repository.getTags(getSelectedRaft()!!.pk.toString(), slug, tagsPage)
            }

            when (response) {
                is RaftrResponse.Success -> {
                    hasMoreTags = response.data.links.next != null
                    val data = response.data.result
                    composerChannel.send(AnnouncementComposerState.OnTagsNextPageReceived(data))
                }
                else -> {
                    // Rolls back on failure, so after page 1, a failed request for page 2 leaves
                    // tagsPage at 1 and the next call asks for page 2 again.
                    tagsPage--
                }
            }

            handleLoading(LoadingState.OnIdle)
        }
    }

    fun shareAnnouncement(profile: Profile, announcementText: String) {
        // Computed once, outside the coroutine, so the quota check and the announcement use the
        // same timestamp.
        val notificationDate = getNotificationDate()

        viewModelScope.launch {
            handleLoading(LoadingState.Loading)

            val countResponse = safeApiCall {
                repository.getRemainingAnnouncements(profile.pk, notificationDate)
            }

            when (countResponse) {
                is RaftrResponse.Success -> {
                    val remainingAnnouncements = countResponse.data

                    // Zero or fewer remaining announcements send the same error event as a failed
                    // count request.
                    if (remainingAnnouncements > 0) {
                        if (postBody == null) {
                            // Attach the announcement to the existing post
                            val requestBody = SharePostAnnouncementBody(post?.pk.toString(),
                                    announcementText, notificationDate, onlineUsersOnly,
                                    audienceProfiles, audienceTags)
                            sharePostWithAnnouncement(requestBody)
                            // Skips the idle update below, because sharePostWithAnnouncement
                            // launches its own coroutine that sets loading and idle itself.
                            return@launch
                        }
                        else {
                            // Create a new post carrying the announcement
                            postBody?.publishedTimestamp = notificationDate
                            val announcement = Announcement(announcementText)
                            announcement.notificationDate = notificationDate
                            announcement.onlineUsersOnly = onlineUsersOnly
                            announcement.recipientsIds = audienceProfiles
                            announcement.tagsIds = audienceTags
                            postBody?.announcements = arrayListOf(announcement)
                            // createPost suspends in this coroutine, so its result event is sent
                            // before the idle update below.
                            createPost()
                        }
                    }
                    else {
                        composerChannel.send(AnnouncementComposerState.OnRemainingAnnouncementsError)
                    }
                }
                else -> {
                    composerChannel.send(AnnouncementComposerState.OnRemainingAnnouncementsError)
                }
            }

            handleLoading(LoadingState.OnIdle)
        }
    }

    private fun sharePostWithAnnouncement(body: SharePostAnnouncementBody) {
        viewModelScope.launch {
            handleLoading(LoadingState.Loading)

            val response = safeApiCall { repository.sharePostWithAnnouncement(body) }

            when (response) {
                is RaftrResponse.Success<*> -> {
                    composerChannel.send(AnnouncementComposerState.OnAnnouncementCreated)
                }
                else -> {
                    composerChannel.send(AnnouncementComposerState.OnCreateAnnouncementError)
                }
            }
            handleLoading(LoadingState.OnIdle)
        }
    }

    private suspend fun createPost() {
        // Returns without any event if there is no post body.
        val body = postBody ?: return

        // Any Success counts, whatever its payload; EmptySuccess and error results both send
        // OnCreateAnnouncementError.
        val response = safeApiCall { repository.createPost(body) }

        when (response) {
            is RaftrResponse.Success<*> -> {
                composerChannel.send(AnnouncementComposerState.OnAnnouncementCreated)
            }
            else -> {
                composerChannel.send(AnnouncementComposerState.OnCreateAnnouncementError)
            }
        }
    }

    private fun getNotificationDate(): String {
        // The trailing Z is a literal, so the time zone must be set to UTC for the string to be
        // correct.
        val formatter = SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH)
        // Java accepts "Zulu" as a UTC time zone ID.
        formatter.timeZone = TimeZone.getTimeZone("Zulu")

        if (deliveryWindow != 0) {
            // Requires customDeliveryWindow to be set whenever deliveryWindow is nonzero; the null
            // assertion otherwise throws in the caller, outside any coroutine.
            return formatter.format(customDeliveryWindow!!)!!
        }
        else {
            val cal = Calendar.getInstance()
            // A current time of 10:00:00.000 UTC gives a string ending in T10:00:15.000Z.
            cal.add(Calendar.SECOND, 15)
            return formatter.format(cal.time)!!
        }
    }

    /**
     * Unlike setAudienceLevel, this also clears the filters that do not belong to the chosen
     * level.
     */
    fun updateAudienceLevel(audienceLevel: Int) {
        this.audienceLevel = audienceLevel
        when (audienceLevel) {
            // Online users only
            1 -> {
                onlineUsersOnly = true
                audienceProfiles = null
                audienceTags = null
            }
            // Selected profiles
            3 -> {
                // Keeps audienceProfiles, which the caller sets separately.
                onlineUsersOnly = null
                audienceTags = null
            }
            // Selected tags
            4 -> {
                // Keeps audienceTags, which the caller sets separately.
                onlineUsersOnly = null
                audienceProfiles = null
            }
            else -> {
                onlineUsersOnly = null
                audienceProfiles = null
                audienceTags = null
            }
        }
    }
}
