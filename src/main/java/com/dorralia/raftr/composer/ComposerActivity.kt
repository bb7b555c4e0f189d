/*
 * Base screen for writing or editing a post or event. Subclasses supply the layout, validation and
 * preview through the abstract hooks, while this class handles attachments, media, raft and alias
 * choice, and the steps after a save. Files from the system picker are filtered by extension,
 * copied by SAFHelper, listed in attachmentsAdapter and uploaded by the view model. The view model
 * reports back through PostComposerState values, which handleComposerState routes to handlers
 * here. Images, GIFs and videos go into viewModel.attachedMedia as one-entry maps keyed
 * IMAGE_MEDIA, GIPHY_MEDIA or VIDEO_MEDIA, and every change is followed by updateImagePreview.
 * After a save the activity records analytics, stores the raft as the default and finishes with a
 * result Intent whose contextual extras tell the caller what to show.
 */
package com.dorralia.raftr.composer

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.util.Pair
import com.abedelazizshe.lightcompressorlibrary.CompressionListener
import com.google.android.libraries.places.api.model.AutocompletePrediction
import com.google.android.libraries.places.api.model.PlaceLikelihood
import com.dorralia.raftr.R
import com.dorralia.raftr.activities.CreateMessageActivity
import com.dorralia.raftr.activities.CropPhotoActivity
import com.dorralia.raftr.activities.FullScreenVideoActivity
import com.dorralia.raftr.adapters.AttachmentsAdapter
import com.dorralia.raftr.analytics.Analytics
import com.dorralia.raftr.analytics.Screen
import com.dorralia.raftr.analytics.Track
import com.dorralia.raftr.analytics.events.TrackEvents
import com.dorralia.raftr.analytics.posts.TrackPosts
import com.dorralia.raftr.api.entities.Attachment
import com.dorralia.raftr.api.entities.CommunityLocation
import com.dorralia.raftr.api.entities.ContentList
import com.dorralia.raftr.api.entities.ImageResponse
import com.dorralia.raftr.api.entities.ListItem
import com.dorralia.raftr.api.entities.Location
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.Topic
import com.dorralia.raftr.api.entities.VideoResponse
import com.dorralia.raftr.base.BasePresenter
import com.dorralia.raftr.base.BaseActivityKt
import com.dorralia.raftr.common.activityResults.ActivityResults
import com.dorralia.raftr.common.permissions.Permissions
import com.dorralia.raftr.composer.entities.PostBody
import com.dorralia.raftr.composer.media.ComposerMediaOptionsBottomSheetFragment
import com.dorralia.raftr.composer.media.IsolatedMediaOptionsBottomSheetFragment
import com.dorralia.raftr.composer.media.PostAddedImagesActivity
import com.dorralia.raftr.composer.postas.PostAsBottomSheetFragment
import com.dorralia.raftr.events.posts.RefreshHomePostsEvent
import com.dorralia.raftr.fragments.CrossPostRaftsBottomSheetFragment
import com.dorralia.raftr.giphy.GiphyLibrary
import com.dorralia.raftr.newPost.NewPostTopicBottomSheetFragment
import com.dorralia.raftr.pexels.PexelsBottomSheetFragment
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.FileUtils
import com.dorralia.raftr.utils.ImagePicker
import com.dorralia.raftr.utils.SAFHelper
import com.dorralia.raftr.utils.ViewUtils
import com.dorralia.raftr.utils.getEditedFields
import com.dorralia.raftr.utils.updateCompressionProgress
import com.dorralia.raftr.views.AddMediaBottomSheetFragment
import java.io.File
import java.io.IOException
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import org.koin.androidx.viewmodel.ext.android.viewModel
import timber.log.Timber

/**
 * Nothing in this class calls checkSelectedRaft, checkEditPost or observeLoadingState, so each
 * subclass must call them itself once its views can show the content.
 */
abstract class ComposerActivity : BaseActivityKt() {

    /**
     * Koin resolves this lazily. It is public so the base activity and other collaborators can
     * reach the same instance.
     */
    public override val viewModel: PostComposerViewModel by viewModel()

    /**
     * Copies picked content into local Files. Both document attachments and gallery media pass
     * through it before use.
     */
    private val safHelper = SAFHelper()
    private val giphyLibrary = GiphyLibrary()

    /**
     * Shows pending upload paths and finished attachments together. Its remove callbacks are wired
     * in onCreate so that removals also reach the view model.
     */
    protected var attachmentsAdapter = AttachmentsAdapter()

    /**
     * Replaced each time a compression starts. Only the latest dialog can be updated or dismissed.
     */
    private var compressionDialog: Dialog? = null

    /**
     * Read once from the intent. In onPostCreated it chooses between the "view it now" dialogs and
     * the plain result-and-finish path.
     */
    private var contextualFlag = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        checkUserIsLoggedIn()

        // The camera writes into the file whose path was stored before launch. If the activity is
        // recreated and the path is not restored, an empty camera result would leave no file to
        // add.
        if (savedInstanceState != null) {
            currentPhotoPath = savedInstanceState.getString(PHOTO_PATH)
        }

        contextualFlag = intent.getBooleanExtra("contextual_flag", false)

        // Each removal updates the view model and then re-checks the upload queue, so a removed
        // pending file cannot leave uploadingAttachments stuck at true.
        attachmentsAdapter.setCallbackRemoveAttachment { attachment -> onRemoveAttachment(attachment) }
        attachmentsAdapter.setCallbackRemovePath { path -> onRemoveAttachmentPath(path) }

        // When the keyboard opens, the resting action bar is hidden. When it closes, focus is
        // cleared through the subclass hook.
        KeyboardVisibilityEvent.setEventListener(
            this,
            this
        ) { isOpen ->
            if (isOpen) {
                hideRestingActionBar()
            } else {
                clearEditTextFocus()
            }
        }
        // Forwarded later to the raft selection screen as "is_announcement".
        viewModel.isAnnouncement = intent.getBooleanExtra("has_announcement", false)
    }

    abstract fun clearEditTextFocus()

    /**
     * A raft passed in the intent wins over the stored default. The result may still be null, and
     * updateRaft receives it either way.
     */
    protected fun checkSelectedRaft() {
        val selectedRaft = intent.getSerializableExtra("raft_info_data") as Raft?
        updateRaft(selectedRaft ?: sharedPreferences.defaultRaft)
    }

    /**
     * Runs only when an "edit_post" extra exists. A non-null viewModel.post then marks edit mode
     * for the rest of the class: onPostCreated uses it to pick edit tracking, and
     * getFirstMediaItem and showAllPostImages read media from it. validatePost runs even when the
     * extra holds null.
     */
    protected open fun checkEditPost() {
        if (intent.hasExtra("edit_post")) {
            hideRestingActionBar()
            viewModel.post = intent.getSerializableExtra("edit_post") as Post?

            val post = viewModel.post
            if (post != null) {
                // Existing attachments are copied into the view model so that removals and counts
                // also cover them.
                viewModel.attachments.addAll(post.attachments ?: ArrayList())
                setPostContentForEdit(post)
                disablePostAsView()
            }

            validatePost()
        }
    }

    protected abstract fun setPostContentForEdit(post: Post)

    protected abstract fun disablePostAsView()

    protected abstract fun validatePost()

    /**
     * OnPostCreated and OnPostUpdated both reach onPostCreated. That method tells an edit from a
     * new post by whether viewModel.post is set, not by which state arrived.
     */
    fun handleComposerState(state: PostComposerState) {
        when (state) {
            is PostComposerState.OnPostCreated -> onPostCreated(state.post)
            is PostComposerState.OnPostUpdated -> onPostCreated(state.post)
            is PostComposerState.AttachmentUploadFailed -> onAttachmentUploadFailed(state.path)
            is PostComposerState.AttachmentFileSizeExceeded -> onAttachmentFileSizeExceeded(state.path)
            is PostComposerState.UploadAttachmentStartedEvent -> onUploadAttachmentStarted(state.path)
            is PostComposerState.AttachmentUploadSuccess -> onUploadAttachmentSuccess(state.attachment)
            is PostComposerState.OnSuggestedLocationsReceived -> onSuggestedLocationsReceived(state.locations)
            is PostComposerState.OnPredictionsReceived -> onPredictionsReceived(state.locations)
            is PostComposerState.OnNearbyLocationsReceived -> onNearbyLocationsReceived(state.locations)
            is PostComposerState.OnLocationCreated -> onLocationCreated(state.location)
            is PostComposerState.OnError -> onError(state.title, state.message)
            is PostComposerState.OnListItemsReceived -> onListItemsReceived(state.items)
            is PostComposerState.OnListTasksReceived -> onListTasksReceived(state.tasks)
            is PostComposerState.OnAnnouncementMediaUploaded -> onAnnouncementMediaUploaded(state.body)
            is PostComposerState.OnSearchUsersSuccess -> onSearchUsersSuccess(state.users)
        }
    }

    /**
     * A cancellable alert with a single OK button that only dismisses it.
     */
    private fun onError(title: String, message: String) {
        ViewUtils.makeAlertDialog(
            this@ComposerActivity,
            title,
            message,
            R.string.ok, { dialog, _ -> dialog.dismiss() },
            null,
            null,
            true
        ).show()
    }

    protected abstract fun observeLoadingState()

    /**
     * These handlers do nothing by default. A subclass overrides the ones its screen needs, and
     * states it does not override are ignored.
     */
    protected open fun onSuggestedLocationsReceived(locations: List<CommunityLocation>) {}

    protected open fun onPredictionsReceived(locations: List<AutocompletePrediction>) {

    }

    protected open fun onNearbyLocationsReceived(locations: List<PlaceLikelihood>) {

    }

    protected open fun onLocationCreated(location: Location) {

    }

    protected open fun onSearchUsersSuccess(users: List<Profile>) {

    }

    protected open fun onListTasksReceived(tasks: List<ListItem>) {

    }

    protected open fun onListItemsReceived(items: List<ListItem>) {

    }

    protected open fun onAnnouncementMediaUploaded(body: PostBody) {

    }

    /**
     * Only stores the raft. Overrides refresh the UI. Changing the alias calls this with null to
     * clear the choice.
     */
    internal open fun updateRaft(raft: Raft?) {
        viewModel.selectedRaft = raft
    }

    protected abstract fun setUserInformation(profile: Profile)

    protected abstract fun setPostAsView()

    /**
     * A null list clears any earlier cross-post choice.
     */
    internal open fun onCrossPostRaftSelected(rafts: List<Raft>?) {
        viewModel.crossPostRafts = rafts
    }

    /**
     * Cross-posting needs a primary raft. Without one, the user sees an explanation instead of the
     * sheet. The current cross-post list, or an empty one, and the alias token are handed to the
     * sheet.
     */
    protected fun showCrossPostRaftsDialog() {
        if (viewModel.selectedRaft != null) {
            hideRestingActionBar()
            val fragment = CrossPostRaftsBottomSheetFragment.newInstance(
                viewModel.crossPostRafts ?: emptyList(),
                viewModel.aliasToken,
                viewModel.selectedRaft!!
            )

            fragment.setCallbackRaftsSelected { rafts -> onCrossPostRaftSelected(rafts) }
            fragment.show(supportFragmentManager, fragment.tag)
        } else {
            showSelectPrimaryRaftDialog()
        }
    }

    private fun showSelectPrimaryRaftDialog() {
        ViewUtils.makeAlertDialog(
            this@ComposerActivity,
            R.string.select_primary_raft,
            R.string.you_cannot_cross_post_until,
            R.string.ok, { dialog, _ ->
                dialog.dismiss()
            }).show()
    }

    /**
     * The attachment is added against its local path. Then the queue check may end the uploading
     * state and revalidate.
     */
    private fun onUploadAttachmentSuccess(attachment: Attachment) {
        attachmentsAdapter.addAttachment(attachment, attachment.path)
        checkForPendingAttachmentsUploads()
    }

    private fun onUploadAttachmentStarted(path: String) {
        attachmentsAdapter.setUploadingPath(path)
    }

    /**
     * Marks the row as failed and alerts the user. It still runs the pending check, so one
     * oversized file does not block posting once the other uploads finish.
     */
    private fun onAttachmentFileSizeExceeded(path: String) {
        attachmentsAdapter.setErrorForPath(path, getString(R.string.file_exceeded_limit))
        ViewUtils.makeAlertDialog(
            this@ComposerActivity,
            R.string.file_too_large,
            R.string.file_exceeded_limit,
            R.string.ok, { dialog, _ -> dialog.dismiss() }).show()
        checkForPendingAttachmentsUploads()
    }

    /**
     * A failed upload is shown on its row. Like a success, it ends with the pending check.
     */
    private fun onAttachmentUploadFailed(path: String) {
        attachmentsAdapter.setErrorForPath(path, getString(R.string.failed_to_upload))
        checkForPendingAttachmentsUploads()
    }

    /**
     * Every upload outcome and every removal ends here. The flag is cleared and validatePost rerun
     * only when viewModel.attachmentsToUpload is empty. While any upload remains,
     * uploadingAttachments stays true as addAttachments set it.
     */
    private fun checkForPendingAttachmentsUploads() {
        if (viewModel.attachmentsToUpload.isEmpty()) {
            uploadingAttachments = false
            validatePost()
        }
    }

    /**
     * Keeps the camera target path across recreation. onCreate reads it back under the same key.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(PHOTO_PATH, currentPhotoPath)
    }

    /**
     * Runs for both new and edited posts. The home refresh is posted on the main looper after 200
     * ms and fires even though the activity may finish first. Tracking picks edit or create from
     * viewModel.post, and event or post from post.event.
     */
    private fun onPostCreated(post: Post) {
        ViewUtils.hideKeyboard(this@ComposerActivity)
        Handler(Looper.getMainLooper())
            .postDelayed({ BusProvider.getInstance().post(RefreshHomePostsEvent()) }, 200)

        if (viewModel.post != null) {
            if (post.event != null) {
                trackEventEdited(post)
            } else {
                trackPostEdited(post)
            }
        } else {
            if (post.event != null) {
                trackEventCreated(post)
            } else {
                trackPostCreated(post)
            }
        }

        // set the defaultRaft for user to the Raft just posted to.
        setDefaultRaft(viewModel.selectedRaft)
        // Example: no "new_post_type" makes hasPostContext true. "event_media" makes
        // hasEventContext true. Any other string, such as "new_list_post", sets neither and takes
        // the last branch.
        val newPostType = intent.getStringExtra("new_post_type")
        val hasEventContext = (newPostType != null && (newPostType == "new_event_post"
                || newPostType == "event_date_time"
                || newPostType == "event_location"
                || newPostType == "event_media"
                || newPostType == "event_tag"))
        val hasPostContext =
            (newPostType == null || (newPostType == "new_photo_post"
                    || newPostType == "new_media_post"
                    || newPostType == "new_poll_post"))
        // Only the two raft contextual types count as a raft post here. Any other value, or none,
        // means false.
        val contextualType = intent.getStringExtra("contextual_type")
        val isRaftPost = "contextual_raft_post" == contextualType
                || "contextual_raft_event" == contextualType

        // With the contextual flag, "contextual_navigation" is requested only when the saved kind
        // differs from the starting context. An event saved from a post context, or a post saved
        // from an event context, gets showAdd true. Matching kinds, or an unknown context, get
        // false.
        if (contextualFlag) {
            if (hasPostContext) {
                if (post.event != null) {
                    showContextualEventCreatedAlertDialog(post, true)
                } else {
                    showContextualPostCreateAlertDialog(post, false, isRaftPost)
                }
            } else if (hasEventContext) {
                if (post.event != null) {
                    showContextualEventCreatedAlertDialog(post, false)
                } else {
                    showContextualPostCreateAlertDialog(post, true, isRaftPost)
                }
            } else {
                if (post.event != null) {
                    showContextualEventCreatedAlertDialog(post, false)
                } else {
                    showContextualPostCreateAlertDialog(post, false, isRaftPost)
                }
            }
        } else {
            // Without the contextual flag, a dialog appears only for an edit that moved to another
            // raft, or for a repost. Comparing possibly null pks means an edit with no raft before
            // and after counts as the same raft.
            if (viewModel.post != null && post.raft?.pk != viewModel.post?.raft?.pk) {
                // The edited Post was posted to a different Raft
                showEditedPostRaftDialog(post, isRaftPost)
            } else if (post.repost != null) {
                showRePostDialog(post, isRaftPost)
            } else {
                // The plain path returns the saved post under "post" with RESULT_OK and no
                // contextual extras.
                val data = Intent()
                data.putExtra("post", post)
                setResult(RESULT_OK, data)
                finish()
            }
        }
    }

    /**
     * Example: an event in a raft gives "contextual_raft_event", and a plain post outside a raft
     * gives "contextual_post".
     */
    private fun getContextualFlag(post: Post, inRaft: Boolean): String {
        return if (post.event != null) {
            if (inRaft) "contextual_raft_event" else "contextual_event"
        } else {
            if (inRaft) "contextual_raft_post" else "contextual_post"
        }
    }

    /**
     * OK always asks the caller to clear its filters and navigate. Keep browsing returns RESULT_OK
     * with no data, so the caller gets no post.
     */
    private fun showRePostDialog(post: Post, inRaft: Boolean) {
        ViewUtils.makeAlertDialog(
            this@ComposerActivity,
            getString(R.string.success_title),
            getString(R.string.want_to_view_the_re_post_now),
            R.string.ok, { _, _ ->
                val data = Intent()
                data.putExtra("contextual_flag", getContextualFlag(post, inRaft))
                data.putExtra("contextual_clear_filters", true)
                data.putExtra("contextual_navigation", 1)
                data.putExtra("post", post)
                setResult(RESULT_OK, data)
                finish()
            },
            R.string.keep_browsing, { dialog, _ ->
                dialog.cancel()
                setResult(RESULT_OK)
                finish()
            }, false).show()
    }

    /**
     * isRaftPost is recomputed here from "contextual_raft_event" only. A "contextual_raft_post"
     * context therefore yields "contextual_event" in this dialog.
     */
    private fun showContextualEventCreatedAlertDialog(post: Post, showAdd: Boolean) {
        val contextualType = intent.getStringExtra("contextual_type")
        val isRaftPost = "contextual_raft_event" == contextualType

        ViewUtils.makeAlertDialog(
            this@ComposerActivity,
            getString(R.string.success_title),
            getString(R.string.want_to_view_the_event_now),
            R.string.ok, { _, _ ->
                val event = post.event
                val data = Intent()
                data.putExtra(
                    "contextual_flag",
                    if (isRaftPost) "contextual_raft_event" else "contextual_event"
                )
                // Filters are cleared only if the new event might not show under them: a topic
                // outside the topic filter, a different location, or trending mode on.
                if (!hasSameTopics(
                        if (isRaftPost) "contextual_raft_event" else "contextual_event",
                        post.topics
                    )
                    || !hasSameLocation(
                        if (isRaftPost) "contextual_raft_event" else "contextual_event",
                        event?.location
                    )
                    || hasTrendingFilter(if (isRaftPost) "contextual_raft_event" else "contextual_event")
                ) {
                    data.putExtra("contextual_clear_filters", true)
                }

                if (showAdd) {
                    data.putExtra("contextual_navigation", 1)
                }

                data.putExtra("post", post)
                setResult(RESULT_OK, data)
                finish()
            },
            R.string.keep_browsing, { dialog, _ ->
                dialog.cancel()
                setResult(RESULT_OK)
                finish()
            }, false).show()
    }

    /**
     * Raft contexts compare against the upcoming-events location filter, and the others compare
     * against the events filter. Example: filter pk 7 and event location pk 7 match. A set filter
     * with no event location compares against -1. No filter with a set location does not match.
     */
    private fun hasSameLocation(contextualFlag: String?, selectedLocation: Location?): Boolean {
        val isRaftPost =
            "contextual_raft_post" == contextualFlag || "contextual_raft_event" == contextualFlag
        val filterLocation: Location? = if (isRaftPost) {
            raftrData.selectedLocationUpcomingEvents
        } else {
            raftrData.selectedLocationEvents
        }
        return (filterLocation == null && selectedLocation == null)
                || (filterLocation != null
                && filterLocation.pk == if (selectedLocation != null) selectedLocation.pk else -1)
    }

    /**
     * Selects the trending switch for the context. For "contextual_event", trending means
     * eventsMode equals 1. Unknown or null flags fall back to the post trending filter.
     */
    private fun hasTrendingFilter(contextualFlag: String?): Boolean {
        return when (contextualFlag) {
            "contextual_raft_post" -> raftrData.trendingUpcomingEvents
            "contextual_event" -> raftrData.eventsMode == 1
            "contextual_raft_event" -> raftrData.trendingUpcomingEvents
            else -> raftrData.filterYoursPostTrending
        }
    }

    /**
     * Topic filters are stored as string ids, so each topic pk is converted to a string before
     * lookup. Example: filter ids ["3","5"] with topics 3 gives true. Topics 3 and 8 give false,
     * because 8 is not in the filter.
     */
    private fun hasSameTopics(contextualFlag: String?, topics: List<Topic>?): Boolean {
        val ids: List<String>? = when (contextualFlag) {
            "contextual_event" -> raftrData.selectedTopicsIdsForEvents
            "contextual_raft_post" -> raftrData.selectedTopicsIdsForUpcomingEvents
            "contextual_raft_event" -> raftrData.selectedTopicsIdsForUpcomingEvents
            else -> raftrData.selectedTopicsIds
        }

        if (!ids.isNullOrEmpty() && !topics.isNullOrEmpty()) {
            for (topic in topics) {
                if (!ids.contains(topic.pk.toString())) {
                    return false
                }
            }
            return true
        }
        // Only a missing filter matches a post without topics
        return ids == null && topics.isNullOrEmpty()
    }

    /**
     * An edit that moved rafts always reports a post flag, never an event flag, and always asks
     * for cleared filters and navigation.
     */
    private fun showEditedPostRaftDialog(post: Post, isRaftPost: Boolean) {
        ViewUtils.makeAlertDialog(this@ComposerActivity, getString(R.string.success_title), getString(R.string.your_post_was_edited),
            R.string.ok, { _, _ ->
                val data = Intent()
                data.putExtra("contextual_flag", if (isRaftPost) "contextual_raft_post" else "contextual_post")
                data.putExtra("contextual_clear_filters", true)
                data.putExtra("contextual_navigation", 1)
                data.putExtra("post", post)
                setResult(RESULT_OK, data)
                finish()
            },
            R.string.keep_browsing, { dialog, _ ->
                dialog.cancel()
                setResult(RESULT_OK)
                finish()
            }, false).show()
    }

    /**
     * Clearing filters is always requested here. Only the navigation extra depends on showAdd.
     */
    private fun showContextualPostCreateAlertDialog(
        post: Post,
        showAdd: Boolean,
        isRaftPost: Boolean
    ) {
        ViewUtils.makeAlertDialog(
            this@ComposerActivity,
            getString(R.string.success_title),
            getString(R.string.want_to_view_the_post_now),
            R.string.ok, { _, _ ->
                val data = Intent()
                data.putExtra("contextual_flag", if (isRaftPost) "contextual_raft_post" else "contextual_post")
                data.putExtra("contextual_clear_filters", true)
                if (showAdd) {
                    data.putExtra("contextual_navigation", 1)
                }
                data.putExtra("post", post)
                setResult(RESULT_OK, data)
                finish()
            },
            R.string.keep_browsing, { dialog, _ ->
                dialog.cancel()
                setResult(RESULT_OK)
                finish()
            }, false).show()
    }

    /**
     * Reached only from the edit branch of onPostCreated, where viewModel.post is non-null.
     * getEditedFields compares the original post with the saved one.
     */
    private fun trackPostEdited(post: Post) {
        Analytics.with(this)
            .track(
                TrackPosts.onPostEditSaved(
                    profile,
                    post,
                    getEditedFields(viewModel.post!!, post)
                )
            )
    }

    private fun trackEventEdited(post: Post) {
        Analytics.with(this).track(
            TrackEvents.onEventEditSaved(
                profile,
                post,
                getEditedFields(viewModel.post!!, post)
            )
        )
    }

    /**
     * "create_context" may be absent from the intent. In that case null goes to the tracker.
     */
    private fun trackPostCreated(post: Post) {
        Analytics.with(this).track(
            TrackPosts.onPostCreated(
                profile,
                post,
                viewModel.room,
                viewModel.selectedRaft,
                "Post Create",
                intent.getStringExtra("create_context")
            )
        )
    }

    private fun trackEventCreated(post: Post) {
        Analytics.with(this).track(
            TrackEvents.onEventCreated(
                profile,
                post,
                viewModel.room,
                viewModel.selectedRaft,
                "Event Create",
                intent.getStringExtra("create_context")
            )
        )
    }

    /**
     * A null raft leaves the earlier default in place. A raft is written both to shared
     * preferences, which persist, and to the in-memory raftrData.
     */
    private fun setDefaultRaft(selectedRaft: Raft?) {
        if (selectedRaft != null) {
            sharedPreferences.defaultRaft = selectedRaft

            raftrData.defaultRaft = selectedRaft
        }
    }

    /**
     * An empty path skips the view model, but the queue check and action bar update still run.
     */
    private fun onRemoveAttachmentPath(path: String) {
        if (path.isNotEmpty()) {
            viewModel.removeAttachmentPath(path)
        }
        checkForPendingAttachmentsUploads()
        updateActionBarAttachments()
    }

    private fun onRemoveAttachment(attachment: Attachment) {
        viewModel.removeAttachment(attachment)
        checkForPendingAttachmentsUploads()
        updateActionBarAttachments()
    }

    /**
     * Set true in addAttachments when a file is queued, and cleared by
     * checkForPendingAttachmentsUploads once the queue is empty.
     */
    protected var uploadingAttachments = false

    /**
     * Exactly 20 attachments blocks the picker. Below that, uploadFiles trims each batch to the
     * free room.
     */
    protected fun onAttachmentClicked() {
        hideRestingActionBar()

        if (viewModel.attachmentsCount == 20) {
            ViewUtils.makeAlertDialog(
                this@ComposerActivity,
                R.string.file_limit_exceeded,
                R.string.max_files_to_attach,
                R.string.ok, { dialog, _ -> dialog.dismiss() }).show()
            return
        }

        showAddAttachmentDialog()
    }

    protected abstract fun hideLoading()

    protected abstract fun showLoading()

    protected abstract fun hideRestingActionBar()

    abstract fun updateImagePreview()

    abstract fun showAttachmentsInComposer()

    abstract fun updateActionBarAttachments()

    protected abstract fun onPostButtonClicked()

    override fun getBasePresenter(): BasePresenter? = null

    /**
     * Nothing opens when isWriteStoragePermissionGranted(12) returns false. The picker limits
     * choices by MIME type, but results are still filtered by extension when they return.
     */
    private fun showAddAttachmentDialog() {
        if (isWriteStoragePermissionGranted(12)) {
            val filesIntent = Intent(Intent.ACTION_GET_CONTENT)
            filesIntent.type = "*/*"
            filesIntent.addCategory(Intent.CATEGORY_OPENABLE)
            filesIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            filesIntent.putExtra(Intent.EXTRA_MIME_TYPES, FileUtils.SUPPORTED_MIMETYPES)
            addAttachmentActivityResult.launch(filesIntent)
        }
    }

    /**
     * Changes the caller's list in place. A file whose extension is not in
     * FileUtils.SUPPORTED_EXTENSIONS is dropped without a message.
     */
    internal fun removeInvalidFileFormats(files: MutableList<Uri>) {
        files.removeIf { file ->
            val extension = FileUtils.getExtensionFromUri(this, file)
            !FileUtils.SUPPORTED_EXTENSIONS.contains(extension)
        }

    }

    /**
     * Example: with 18 attachments, maxAvailableFiles is 2, so picking 5 keeps the first 2 and
     * shows the limit alert. With 20 attached, the list becomes empty after the alert and nothing
     * is processed.
     */
    internal fun uploadFiles(files: List<Uri>) {
        trackFileAttached()
        val maxAvailableFiles = 20 - viewModel.attachmentsCount

        var files = files

        if (files.size > maxAvailableFiles) {
            files = files.subList(0, maxAvailableFiles)
            ViewUtils.makeAlertDialog(
                this@ComposerActivity,
                R.string.file_limit_exceeded,
                R.string.max_files_to_attach,
                R.string.ok,
                { dialog, _ -> dialog.dismiss() }).show()
        }

        if (files.isEmpty()) {
            return
        }

        // Only the first uri is checked for Drive. If it matches, the whole batch waits for the
        // dialog: OK processes every file, and Cancel drops them all.
        val uri = files[0]

        // Alert the user about a Google Drive file only once.
        if (!driveWarningShown) {
            if (safHelper.isGoogleDriveFile(contentResolver, uri)) {
                ViewUtils.makeAlertDialog(
                    this@ComposerActivity,
                    getString(R.string.a_few_things),
                    getString(R.string.drive_files_upload_warning),
                    R.string.ok,
                    { _, _ -> processSelectedUris(files) },
                    R.string.cancel, { dialog, _ -> dialog.cancel() },
                    true
                ).show()
                return
            }
        }

        processSelectedUris(files)
    }

    /**
     * Becomes true after the first copied file whose name is non-empty, whatever its source. After
     * that, uploadFiles skips the Drive check for this activity instance. It is not saved in the
     * instance state.
     */
    private var driveWarningShown = false

    /**
     * Each uri is copied asynchronously with its own success and failure listeners, so copies can
     * finish in any order. One failure shows an error without stopping the others.
     */
    private fun processSelectedUris(files: List<Uri>) {
        for (uri in files) {

            safHelper.openFileUsingStorageAccessFramework(contentResolver, uri)
                .addOnSuccessListener { nameAndContent -> copyFileAndUpload(nameAndContent) }
                .addOnFailureListener {
                    Timber.e("Unable to open file from picker.")
                    ViewUtils.showErrorDialog(this, getString(R.string.oops_default_message))
                }
        }
    }

    /**
     * Copy results for a batch arrive one by one. Synchronizing on the activity keeps the count
     * check and the list updates of one file from interleaving with another's. A file that arrives
     * once 20 are attached is not added.
     */
    @Synchronized
    private fun copyFileAndUpload(nameAndContent: Pair<out String?, out File?>) {
        if (nameAndContent.second == null) {
            // null -> attempting to copy an existing file for this post
            ViewUtils.makeAlertDialog(
                this@ComposerActivity,
                R.string.duplicate_file,
                R.string.file_previously_attached,
                R.string.ok,
                { dialog, _ -> dialog.dismiss() }).show()
        } else if (viewModel.attachmentsCount < 20) {

            if (!driveWarningShown && !TextUtils.isEmpty(nameAndContent.first)) {
                driveWarningShown = true
            }

            // Order matters: the adapter row and the view model entry exist before the upload
            // starts, so upload states can find the path.
            addAttachments(nameAndContent.second!!.toString())
            viewModel.addAttachment(nameAndContent.second!!.toString())
            updateActionBarAttachments()
            viewModel.uploadAttachments()
        }
    }

    /**
     * Setting uploadingAttachments before validatePost lets validation see an upload in progress.
     */
    private fun addAttachments(docPaths: String) {
        showAttachmentsInComposer()
        attachmentsAdapter.addPath(docPaths)
        uploadingAttachments = true
        validatePost()
    }

    /**
     * Called once per picker batch, before any trimming or filtering, so it counts even when every
     * file is later dropped.
     */
    private fun trackFileAttached() {
        Analytics.with(this).track(
            Track.postFileAttach(
                profile.activeCommunity.demographic.name, profile.activeCommunity.name,
                profile.analyticsId
            )
        )
    }

    /**
     * GIFs count toward MAX_MEDIA_ITEMS (30) for media, not toward the 20-file attachment limit.
     * An empty url is ignored.
     */
    protected fun onGifButtonClicked() {
        hideRestingActionBar()
        giphyLibrary.start(object : GiphyLibrary.Listener {
            override fun onGiphySelected(url: String) {
                if (!TextUtils.isEmpty(url)) {
                    val uri = Uri.parse(url)
                    val availableItems = MAX_MEDIA_ITEMS - viewModel.attachedMedia.size
                    if (availableItems > 0) {
                        addGifMedia(uri)
                    } else {
                        showImagesLimitAlert()
                    }
                }
            }
        }, "GIPHY_API_KEY_PLACEHOLDER", supportFragmentManager)
    }

    /**
     * Each media item is a one-entry map, and its key tells the preview and the viewer what kind
     * it is.
     */
    protected fun addGifMedia(uri: Uri) {
        viewModel.attachedMedia.add(object : HashMap<String, Uri>() {
            init {
                put(GIPHY_MEDIA, uri)
            }
        })
        updateImagePreview()
    }

    private fun showImagesLimitAlert() {
        ViewUtils.makeAlertDialog(
            this@ComposerActivity,
            R.string.images_limit_exceeded,
            R.string.max_images_to_attach,
            R.string.ok,
            { dialog, _ -> dialog.dismiss() }).show()
    }

    /**
     * Not called from this class.
     */
    internal fun showMixedMediaAlert() {
        ViewUtils.makeAlertDialog(
            this@ComposerActivity,
            R.string.mixed_selection_alert,
            R.string.ok,
            { dialog, _ -> dialog.dismiss() }).show()
    }

    /**
     * An edited post that has its own media takes priority: its video, then the list cover video
     * or image, then its first image. New attached media is returned only when the post has none.
     * The result is a response object or a Uri, so callers test its type.
     */
    protected fun getFirstMediaItem(): Any? {
        val post = viewModel.post
        if (post != null && (!post.images.isNullOrEmpty() || post.video != null || listHasCoverMedia(
                post.contentList
            ))
        ) {
            if (post.video != null) {
                return post.video
            } else if (listHasCoverMedia(post.contentList)) {
                return if (post.contentList.video != null) {
                    post.contentList.video
                } else post.contentList.image
            } else if (post.images != null) {
                return post.images.firstOrNull()
            }
        } else if (viewModel.attachedMedia.isNotEmpty()) {
            val attachedMedia = viewModel.attachedMedia.first()
            val key = attachedMedia.keys.first()
            return attachedMedia[key]
        }
        return null
    }

    private fun listHasCoverMedia(contentList: ContentList?): Boolean {
        return contentList != null && (contentList.video != null || contentList.image != null)
    }

    /**
     * With nothing attached, the source chooser opens directly. Otherwise the options sheet opens,
     * and its add option is hidden once a content list exists.
     */
    internal fun showAddMediaDialog() {
        hideRestingActionBar()
        val availableItems = MAX_MEDIA_ITEMS - viewModel.attachedMedia.size
        if (availableItems > 0) {
            if (viewModel.attachedMedia.isEmpty()) {
                showGalleryOptions()
            } else {
                val showAddImageOption = viewModel.contentList == null
                onImageOptionsClicked(showAddImageOption) // when you click a link or event, you cannot add images
            }
        } else {
            showImagesLimitAlert()
        }
    }

    /**
     * Each source first checks its permission. If the permission is missing, the matching launcher
     * requests it and repeats the action on grant. The GIF and remove callbacks do nothing, and
     * Pexels is hidden.
     */
    protected fun showGalleryOptions(showVideoOption: Boolean = true, allowMultiple: Boolean = true) {
        val galleryOptions = AddMediaBottomSheetFragment(
            callbackAddLocalMedia = {
                if (Permissions.hasGalleryPermissions(this)) {
                    openGallery()
                } else {
                    requestGalleryPermissionLauncher.launch(Permissions.galleryPermissions)
                }
            },
            callbackTakePhoto = {
                if (Permissions.hasCameraPermission(this)) {
                    openCamera(showVideoOption)
                } else {
                    requestCameraPermissionLauncher.launch(Permissions.cameraPermissions)
                }
            },
            callbackPexels = {
                if (Permissions.hasGalleryPermissions(this)) {
                    openPexels()
                } else {
                    requestPexelsPermissionLauncher.launch(Permissions.galleryPermissions)
                }
            },
            callbackSearchGif = {},
            callbackRemoveMedia = {}, isPexelsVisible = false,
            isVideoAllowed = showVideoOption
        )
        galleryOptions.show(supportFragmentManager, galleryOptions.tag)
    }

    /**
     * A chosen Pexels item goes through the crop tool, subject to the 30-item media limit.
     */
    internal fun openPexels() {
        val fragment = PexelsBottomSheetFragment {
            val slotsAvailable = MAX_MEDIA_ITEMS - viewModel.attachedMedia.size
            if (slotsAvailable > 0) {
                addSelectedMediaFromFile(it, true)
            } else {
                showImagesLimitAlert()
            }
        }
        fragment.show(supportFragmentManager, fragment.tag)
    }

    /**
     * The launchers are created as fields so they are registered before the activity starts, as
     * the Activity Result API requires. Each repeats its action only when granted, and a denial
     * does nothing.
     */
    private val requestGalleryPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        Permissions.checkPermissions(permissions) { granted ->
            if (granted) {
                openGallery()
            }
        }
    }

    private val requestCameraPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        Permissions.checkPermissions(permissions) { granted ->
            if (granted) {
                openCamera()
            }
        }
    }

    private val requestPexelsPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        Permissions.checkPermissions(permissions) { granted ->
            if (granted) {
                openPexels()
            }
        }
    }

    /**
     * The target file is created first, and its path is stored before launch so the result handler
     * and the saved state can find the capture. An IOException or a missing file shows a generic
     * error.
     */
    internal fun openCamera(showVideoOption: Boolean = true) {
        try {
            val file = ImagePicker.createImageFile(this)
            if (file.exists()) {
                val intent = if (showVideoOption) {
                    ImagePicker.createTakePhotoOrVideoIntent(this, file)
                } else {
                    ImagePicker.createTakePhotoIntent(this, file)
                }
                currentPhotoPath = file.absolutePath
                addMediaActivityResult.launch(intent)
            } else {
                ViewUtils.showErrorDialog(this, getString(R.string.oops_default_message))
            }
        } catch (ex: IOException) {
            ex.printStackTrace()
            ViewUtils.showErrorDialog(this, getString(R.string.oops_default_message))
        }

    }

    /**
     * Camera captures are always offered for cropping.
     */
    internal fun addCameraMediaToPost(selectedMediaUri: Uri) {
        val availableItems = MAX_MEDIA_ITEMS - viewModel.attachedMedia.size
        if (availableItems > 0) {
            addSelectedMediaFromFile(selectedMediaUri, true)
        } else {
            showImagesLimitAlert()
        }
    }

    /**
     * Image and GIF entries count, but video entries do not, so a video-only post returns false.
     */
    internal fun hasAttachedImages(): Boolean {
        for (imageMap in viewModel.attachedMedia) {
            if (imageMap[IMAGE_MEDIA] != null) {
                return true
            } else if (imageMap[GIPHY_MEDIA] != null) {
                return true
            }
        }
        return false
    }

    /**
     * A null uri is ignored. When cropping, the image is added later by cropImageActivityResult
     * rather than here.
     */
    private fun addSelectedMediaFromFile(mediaUri: Uri?, showCropTool: Boolean) {
        if (mediaUri != null) {
            if (showCropTool) {
                val cropIntent = getCropIntent(mediaUri)
                cropImageActivityResult.launch(cropIntent)
            } else {
                addCroppedMediaToPost(mediaUri)
            }
        }
    }

    /**
     * Example: with 28 attached, slotsAvailable is 2, so 5 picks are cut to the first 2 after the
     * alert. Each uri is then copied locally before use.
     */
    internal fun addMediaToPost(mediaList: List<Uri>, showCropTool: Boolean) {
        val slotsAvailable = MAX_MEDIA_ITEMS - viewModel.attachedMedia.size
        var mediaList = mediaList
        if (mediaList.size > slotsAvailable) {
            showImagesLimitAlert()
            mediaList = mediaList.subList(0, slotsAvailable)
        }

        for (uri in mediaList) {
            getMediaFromSAF(uri, showCropTool)
        }
    }

    /**
     * Only success is handled, so a uri that fails to open adds nothing.
     */
    private fun getMediaFromSAF(mediaUri: Uri, showCropTool: Boolean) {
        safHelper.openFileUsingStorageAccessFramework(contentResolver, mediaUri)
            .addOnSuccessListener { nameAndContent -> copyFileAndAddSelected(nameAndContent, showCropTool) }
    }

    /**
     * A null file means the copy produced nothing usable, and the user sees a generic error.
     */
    private fun copyFileAndAddSelected(nameAndContent: Pair<out String?, out File?>, cropNeeded: Boolean) {
        if (nameAndContent.second == null) {
            ViewUtils.makeAlertDialog(
                this@ComposerActivity, R.string.oops_title, R.string.oops_default_message, R.string.ok,
                { dialog, _ -> dialog.dismiss() }).show()
        } else {
            addSelectedMediaFromFile(Uri.fromFile(nameAndContent.second), cropNeeded)
        }
    }

    /**
     * The video is first copied locally, then compressed. The listener adds the compressed output.
     * The trailing lambda shows an error if compression cannot begin.
     */
    internal fun getVideoFromSAF(selectedMediaUri: Uri) {
        safHelper.openFileUsingStorageAccessFramework(contentResolver, selectedMediaUri)
            .addOnSuccessListener { nameAndContent: Pair<out String?, out File?> ->
                val file = nameAndContent.second
                if (file == null) {
                    ViewUtils.showErrorDialog(this, getString(R.string.oops_default_message))
                    return@addOnSuccessListener
                }
                val fileUri = Uri.fromFile(file)
                FileUtils.performVideoCompression(
                    this,
                    fileUri,
                    videoCompressionListener
                ) {
                    ViewUtils.showErrorDialog(this, getString(R.string.oops_default_message))
                }
            }
    }

    /**
     * Compression calls onStart, then onProgress, then one of onSuccess, onCancelled or onFailure.
     * Every end path dismisses the dialog. Only a success with a non-empty path adds a VIDEO_MEDIA
     * entry.
     */
    private val videoCompressionListener = object : CompressionListener {
        override fun onStart(index: Int) {
            showCompressionProgressDialog()
        }

        override fun onSuccess(index: Int, size: Long, path: String?) {
            dismissCompressionDialog()
            if (!path.isNullOrEmpty()) {
                val uri = Uri.parse(path)
                viewModel.attachedMedia.add(object : HashMap<String, Uri>() {
                    init {
                        put(VIDEO_MEDIA, uri)
                    }
                })
                updateImagePreview()
            }
        }

        override fun onProgress(index: Int, percent: Float) {
            updateCompressionDialogProgress(percent)
        }

        override fun onCancelled(index: Int) {
            dismissCompressionDialog()
        }

        override fun onFailure(index: Int, failureMessage: String) {
            dismissCompressionDialog()
            ViewUtils.showErrorDialog(this@ComposerActivity, getString(R.string.oops_default_message))
        }
    }

    /**
     * A new dialog is made for each compression, and any earlier reference is overwritten.
     */
    private fun showCompressionProgressDialog() {
        compressionDialog = ViewUtils.getCompressionProgressDialog(this)
        compressionDialog?.show()
    }

    /**
     * The percentage is truncated, not rounded: 42.9 shows as 42.
     */
    private fun updateCompressionDialogProgress(percent: Float) {
        updateCompressionProgress(compressionDialog, percent.toInt())
    }

    private fun dismissCompressionDialog() {
        compressionDialog?.dismiss()
    }

    /**
     * Every image source ends here, directly or after cropping. It is open so subclasses can
     * change how images are added.
     */
    internal open fun addCroppedMediaToPost(mediaUri: Uri) {
        viewModel.attachedMedia.add(object : HashMap<String, Uri>() {
            init {
                put(IMAGE_MEDIA, mediaUri)
            }
        })
        updateImagePreview()
    }

    // Picked files are filtered by format before they are uploaded
    private val addAttachmentActivityResult =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            ActivityResults.checkResult(result) { _, data ->
                val files = ArrayList<Uri>()
                // Multiple selections arrive in clipData and a single one in data. Both end up in
                // one list.
                val clipData = data?.clipData
                if (clipData != null) {
                    for (i in 0 until clipData.itemCount) {
                        files.add(clipData.getItemAt(i).uri)
                    }
                } else {
                    data?.data?.let { files.add(it) }
                }
                removeInvalidFileFormats(files)
                uploadFiles(files)
            }
        }

    /**
     * When the media viewer returns a result, the preview is rebuilt from the current attached
     * media.
     */
    private val showImagesActivityResult =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            ActivityResults.checkResult(result) { _, _ ->
                updateImagePreview()
            }
        }

    // Media picked from the gallery or taken with the camera
    private val addMediaActivityResult =
        this.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            ActivityResults.checkResult(result) { _, data ->
                val selectedUris = ArrayList<Uri>()
                // Gallery picks and camera captures share this handler. It tells them apart only
                // by whether any uri came back.
                val clipData = data?.clipData
                if (clipData != null) {
                    for (i in 0 until clipData.itemCount) {
                        selectedUris.add(clipData.getItemAt(i).uri)
                    }
                } else {
                    data?.data?.let { selectedUris.add(it) }
                }
                if (selectedUris.isEmpty()) {
                    // No returned uri means the camera wrote to the prepared file
                    currentPhotoPath?.let { addCameraMediaToPost(Uri.fromFile(File(it))) }
                } else if (selectedUris.size == 1 && !FileUtils.isImage(this, selectedUris[0])) {
                    // A single non-image pick is treated as a video and compressed.
                    getVideoFromSAF(selectedUris[0])
                } else {
                    // Any other pick, including several files of mixed kinds, goes down the image
                    // path. Cropping is offered only when exactly one item was picked.
                    addMediaToPost(selectedUris, selectedUris.size == 1)
                }
            }
        }

    /**
     * Reads the cropped uri from the same "media_uri" key that getCropIntent uses to send it.
     */
    private val cropImageActivityResult =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            ActivityResults.checkResult(result) { _, data ->
                data?.getParcelableExtra<Uri>("media_uri")?.let { addCroppedMediaToPost(it) }
            }
        }

    /**
     * "no ratio" is the crop mode sent to CropPhotoActivity.
     */
    private fun getCropIntent(imageUri: Uri): Intent {
        val intent = Intent(this, CropPhotoActivity::class.java)
        intent.putExtra("media_uri", imageUri)
        intent.putExtra("crop_mode", "no ratio")
        return intent
    }

    /**
     * Results return to the handler the camera also uses, so the image-versus-video routing there
     * applies to gallery picks too.
     */
    internal fun openGallery(allowMultiple: Boolean = true) {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "*/*"
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.putExtra(Intent.EXTRA_MIME_TYPES, ImagePicker.SUPPORTED_MEDIA_TYPES)
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple)
        addMediaActivityResult.launch(intent)
    }

    /**
     * When the first item is a video, its full-screen player opens instead of the list. Otherwise
     * the list holds the edited post's images first, then attached media in order. Example: two
     * post images plus an attached GIF and a video give four entries, with the video last.
     */
    protected fun showAllPostImages(showAddImageOption: Boolean = true) {
        val firstMediaItem = getFirstMediaItem()
        if (firstMediaItem is VideoResponse) {
            val intent = Intent(this, FullScreenVideoActivity::class.java)
            intent.putExtra("video", firstMediaItem)
            startActivity(intent)
            return
        } else if (firstMediaItem is Uri && !FileUtils.isImage(
                this,
                firstMediaItem
            )
        ) {// check if first item is *not* an image, and then just go directly to the video
            val intent = Intent(this, FullScreenVideoActivity::class.java)
            intent.putExtra("video_uri", firstMediaItem)
            startActivity(intent)
            return
        }
        val images = ArrayList<Any>()
        val post = viewModel.post
        if (post != null) {
            images.addAll(post.images ?: emptyList())
        }
        for (imageMap in viewModel.attachedMedia) {
            // Add the Images to the list
            if (imageMap[IMAGE_MEDIA] != null) {
                images.add(imageMap[IMAGE_MEDIA]!!)
            }
            if (imageMap[GIPHY_MEDIA] != null) {
                images.add(imageMap[GIPHY_MEDIA]!!)
            }

            // Add the Video to the list
            if (imageMap[VIDEO_MEDIA] != null) {
                images.add(imageMap[VIDEO_MEDIA]!!)
            }
        }
        val intent = Intent(this, PostAddedImagesActivity::class.java)
        intent.putExtra("images_list", images)
        intent.putExtra("show_add", showAddImageOption)
        showImagesActivityResult.launch(intent)
    }

    /**
     * More than one attached item opens the multi-item sheet. Otherwise the single-item sheet
     * opens on getFirstMediaItem, which may come from the edited post. Nothing opens when there is
     * no item.
     */
    protected fun onImageOptionsClicked(showAddImageOption: Boolean = true) {
        if (viewModel.attachedMedia.size > 1) {
            val postImagesSheetFragment = ComposerMediaOptionsBottomSheetFragment.newInstance(
                { showGalleryOptions() },
                { showAllPostImages(showAddImageOption) },
                showAddImageOption
            )
            postImagesSheetFragment.show(
                supportFragmentManager,
                postImagesSheetFragment.tag
            )
        } else {
            val firstMediaItem = getFirstMediaItem()
            if (firstMediaItem != null) {
                val isolatedImageOptions = IsolatedMediaOptionsBottomSheetFragment.newInstance(
                    firstMediaItem,
                    { showGalleryOptions() },
                    { uri -> onRemoveImage(uri) },
                    { image -> onRemoveUploadedImage(image!!) },
                    { onRemoveUploadedVideo() },
                    showAddImageOption
                )
                isolatedImageOptions.show(
                    supportFragmentManager,
                    isolatedImageOptions.tag
                )
            }
        }
    }

    /**
     * Clears the video only on the local copy of the edited post and rebuilds the preview. It does
     * nothing outside edit mode.
     */
    private fun onRemoveUploadedVideo() {
        val post = viewModel.post
        if (post != null) {
            post.video = null
            updateImagePreview()
        }
    }

    /**
     * Removes the image with the same pk, and also clears the list cover image and video when a
     * content list exists.
     */
    private fun onRemoveUploadedImage(image: ImageResponse) {
        val post = viewModel.post
        if (post != null) {
            post.images = post.images.filter { it.pk != image.pk }
            if (post.contentList != null) {
                post.contentList.image = null
                post.contentList.video = null
            }
            updateImagePreview()
        }
    }

    /**
     * Only the first map holding the uri is removed. Breaking right after the removal stops the
     * loop from continuing over a list it has just changed.
     */
    private fun onRemoveImage(image: Uri) {
        for (imageMap in viewModel.attachedMedia) {
            if (imageMap.values.contains(image)) {
                viewModel.attachedMedia.remove(imageMap)
                break
            }
        }
        updateImagePreview()
    }

    /**
     * The current alias is preselected, or the user's own profile if no alias is set.
     */
    protected fun showPostAsDialog() {
        val fragment = PostAsBottomSheetFragment.newInstance(
            viewModel.selectedAlias ?: profile,
            { selectedAlias: Profile -> onPostAsAliasSelected(selectedAlias) })
        fragment.show(supportFragmentManager, fragment.tag)
    }

    /**
     * Picking the identity already in use changes nothing. Example: no alias, and the user picks
     * their own profile. Switching back to the own profile clears the alias and its token, and
     * picking another alias starts a token request.
     */
    private fun onPostAsAliasSelected(user: Profile) {
        if (viewModel.selectedAlias == null && user.pk == profile.pk) {
            return
        } else if (viewModel.selectedAlias != null && viewModel.selectedAlias?.pk == user.pk) {
            return
        } else {
            if (profile.pk == user.pk) {
                viewModel.selectedAlias = null
                viewModel.aliasToken = null
            } else {
                viewModel.selectedAlias = user
                viewModel.getTokenForAlias()
            }
        }

        // After any real switch, the primary and cross-post rafts are cleared and the displayed
        // user is updated.
        updateRaft(null)
        onCrossPostRaftSelected(null)
        setUserInformation(user)
    }

    /**
     * Logs the "Post Add Topic" screen before the sheet opens, with the current topics
     * preselected.
     */
    protected fun showPostTopicsDialog(selectedTopics: List<Topic>) {
        hideRestingActionBar()
        val screen = Screen("Post Add Topic")
        Analytics.with(this).screen(screen)

        val fragment = NewPostTopicBottomSheetFragment.newInstance(selectedTopics) { topics ->
            onTopicsSelected(topics)
        }

        fragment.show(supportFragmentManager, "topicsBottomSheetFragment")
    }

    /**
     * An empty choice is stored as null, not as an empty list.
     */
    protected open fun onTopicsSelected(topics: List<Topic>) {
        viewModel.topics = if (topics.isEmpty()) null else topics
    }

    /**
     * A result without a raft leaves the current raft unchanged.
     */
    private val selectRaftActivityResult =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            ActivityResults.checkResult(result) { _, data ->
                (data?.getSerializableExtra("raft_info_data") as Raft?)?.let { updateRaft(it) }
            }
        }

    /**
     * The alias token is null when posting as oneself. The list type is sent only when a content
     * list is being composed.
     */
    protected fun openRaftSelection() {
        val intent = Intent(this, CreateMessageActivity::class.java)
        intent.putExtra("is_regular_post", true)
        intent.putExtra("is_edit", true)
        intent.putExtra("token", viewModel.aliasToken)
        intent.putExtra("is_announcement", viewModel.isAnnouncement)
        if (viewModel.contentList != null) {
            intent.putExtra("new_list_type", viewModel.listType)
        }
        selectRaftActivityResult.launch(intent)
    }

    /**
     * Media keys name the kind held in each attachedMedia map. RESULT_UPDATE and RESULT_DELETE
     * differ from the platform's RESULT_OK (-1) and RESULT_CANCELED (0).
     */
    companion object {
        const val POST_DATA = "post"

        const val IMAGE_MEDIA = "image"
        const val VIDEO_MEDIA = "video"
        const val GIPHY_MEDIA = "giphy"
        const val GIF_MEDIA_TYPE = "image/gif"

        /**
         * This is the limit for images, GIFs and videos. The attachment limit of 20 is written
         * directly in the methods that check it.
         */
        const val MAX_MEDIA_ITEMS = 30
        const val MAX_TEXT_LENGTH = 4000
        const val MAX_TITLE_LENGTH = 180

        const val EDIT_REQUEST_CODE = 101
        const val RESULT_UPDATE = -2
        const val RESULT_DELETE = -3

        /**
         * The bundle key under which the camera target path is saved and later restored.
         */
        private const val PHOTO_PATH = "photo_path"
    }
}
