/*
 * Presents a raft's settings screen, turning bus events from the view and model into editor
 * dialogs, sub-screen events, network calls and image uploads. User actions arrive as Otto
 * @Subscribe events. Each handler posts a follow-up event, calls one of the three constructor
 * callbacks, or asks the model for a request whose success or failure event later closes the wait
 * overlay. The raft image and cover both go through the same pipeline: a picker source (gallery,
 * camera or Pexels), then a crop, then an UpdateCroppedImageThumbnailEvent that triggers the
 * upload. model.imageField, set when an options sheet opens, decides which crop the picked image
 * goes to, and model.raft is the state nearly every handler reads.
 */
package com.dorralia.raftr.mvp.presenter.fragment

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.util.Pair
import com.google.android.gms.tasks.Task
import com.squareup.otto.Subscribe
import com.dorralia.raftr.R
import com.dorralia.raftr.analytics.Analytics
import com.dorralia.raftr.analytics.Track
import com.dorralia.raftr.analytics.common.TrackRaft
import com.dorralia.raftr.api.entities.EditField
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.base.BasePresenter
import com.dorralia.raftr.common.activityResults.ActivityResults
import com.dorralia.raftr.common.permissions.Permissions
import com.dorralia.raftr.events.UploadTimeoutEvent
import com.dorralia.raftr.events.home.StartInvitePeopleEvent
import com.dorralia.raftr.events.newpost.UploadVideoUncompressedEvent
import com.dorralia.raftr.events.raftfp.FetchRaftFailedEvent
import com.dorralia.raftr.events.raftfp.FetchRaftSuccessEvent
import com.dorralia.raftr.events.raftinfo.InvitePeopleClickEvent
import com.dorralia.raftr.events.raftinfo.LeaveRaftFailedEvent
import com.dorralia.raftr.events.raftinfo.LeaveRaftSuccessEvent
import com.dorralia.raftr.events.members.LoadMoreMembersEvent
import com.dorralia.raftr.events.raftsettings.BannedMembersClickEvent
import com.dorralia.raftr.events.raftsettings.ChannelsSettingsClickEvent
import com.dorralia.raftr.events.raftsettings.CrossPostsSettingsClickEvent
import com.dorralia.raftr.events.raftsettings.EditRaftDescriptionEvent
import com.dorralia.raftr.events.raftsettings.EditRaftFreezeEvent
import com.dorralia.raftr.events.raftsettings.EditRaftNameEvent
import com.dorralia.raftr.events.raftsettings.EditRaftRulesEvent
import com.dorralia.raftr.events.raftsettings.EditRaftTaglineEvent
import com.dorralia.raftr.events.raftsettings.EditRaftWelcomeMessageEvent
import com.dorralia.raftr.events.raftsettings.EventsSettingsClickEvent
import com.dorralia.raftr.events.raftsettings.JoinRequestsReceivedEvent
import com.dorralia.raftr.events.raftsettings.LeaveRaftClickEvent
import com.dorralia.raftr.events.raftsettings.ManageMembersClickEvent
import com.dorralia.raftr.events.raftsettings.MembersCountReceivedEvent
import com.dorralia.raftr.events.raftsettings.MembersReceivedEvent
import com.dorralia.raftr.events.raftsettings.MoreSettingsClickEvent
import com.dorralia.raftr.events.raftsettings.OpenEditFieldEvent
import com.dorralia.raftr.events.raftsettings.OpenMemberManagementEvent
import com.dorralia.raftr.events.raftsettings.OpenRaftCoverOptionsEvent
import com.dorralia.raftr.events.raftsettings.OpenRaftImageOptionsEvent
import com.dorralia.raftr.events.raftsettings.OpenRaftJoinRequestsEvent
import com.dorralia.raftr.events.raftsettings.OpenRaftPendingInvitationsEvent
import com.dorralia.raftr.events.raftsettings.OpenRaftPrivacyEvent
import com.dorralia.raftr.events.raftsettings.OpenRaftTopicAndCategoryEvent
import com.dorralia.raftr.events.raftsettings.PendingInvitationsReceivedEvent
import com.dorralia.raftr.events.raftsettings.PostsSettingsClickEvent
import com.dorralia.raftr.events.raftsettings.RaftJoinRequestsClickEvent
import com.dorralia.raftr.events.raftsettings.RaftLocationClickEvent
import com.dorralia.raftr.events.raftsettings.RaftPendingInvitationsClickedEvent
import com.dorralia.raftr.events.raftsettings.RaftPrivacyClickEvent
import com.dorralia.raftr.events.raftsettings.RaftTopicClickEvent
import com.dorralia.raftr.events.raftsettings.RaftUpdateFailedEvent
import com.dorralia.raftr.events.raftsettings.RaftUpdateSuccessEvent
import com.dorralia.raftr.events.raftsettings.RestrictedMembersClickEvent
import com.dorralia.raftr.events.raftsettings.ShowBannedMembersEvent
import com.dorralia.raftr.events.raftsettings.ShowContentSettingsEvent
import com.dorralia.raftr.events.raftsettings.ShowMoreSettingsEvent
import com.dorralia.raftr.events.raftsettings.ShowRestrictedMembersEvent
import com.dorralia.raftr.events.raftsettings.UpdateCroppedImageThumbnailEvent
import com.dorralia.raftr.fragments.ContentSettingsFragment
import com.dorralia.raftr.mvp.model.fragment.RaftSettingsModel
import com.dorralia.raftr.mvp.view.fragment.RaftSettingsView
import com.dorralia.raftr.pexels.PexelsBottomSheetFragment
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.FileUtils
import com.dorralia.raftr.utils.ImagePicker
import com.dorralia.raftr.utils.ImageUtils
import com.dorralia.raftr.utils.SAFHelper
import com.dorralia.raftr.utils.ViewUtils
import com.dorralia.raftr.views.AddMediaBottomSheetFragment
import java.io.File
import java.io.IOException
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import timber.log.Timber

/**
 * Bridges the settings view and RaftSettingsModel. The three callbacks hand the current model.raft
 * to the owner for leaving, inviting and editing location, and this class does none of that work
 * itself.
 */
class RaftSettingsPresenter(
    private val model: RaftSettingsModel,
    private val view: RaftSettingsView,
    activityPresenter: BasePresenter?,
    val callbackRaftUnJoined: (Raft) -> Unit,
    val callbackRaftInvited: (Raft) -> Unit,
    val callbackLocationClicked: (Raft) -> Unit
) : BaseFragmentPresenter(model, view, activityPresenter) {

    companion object {
        /**
         * Maximum text lengths handed to EditField for each editable text setting. For example,
         * the name editor is built with 25 and the rules editor with 700.
         */
        const val RAFT_NAME_MAX_LENGTH = 25
        const val RAFT_TAGLINE_MAX_LENGTH = 50
        const val RAFT_DESCRIPTION_MAX_LENGTH = 224

        const val RAFT_RULES_MAX_LENGTH = 700
        const val RAFT_WELCOME_MESSAGE_MAX_LENGTH = 500

    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    /// Handle image picking
    /////////////////////////////////////////////////////////////////////////////////////////////////////////

    private val safHelper: SAFHelper = SAFHelper()

    // Setup callbacks for gallery and camera permissions
    private val requestGalleryPermissionLauncher = view.fragment.registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
        Permissions.checkPermissions(permissions) { result -> if (result) openGallery() }
    }

    /**
     * Registered with the other launchers as property initializers, so registration happens while
     * the presenter is being constructed rather than at click time, as the Activity Result API
     * requires. Pexels is gated on the gallery permission set, not a separate one.
     */
    private val requestPexelsPermissionLauncher = view.fragment.registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
        Permissions.checkPermissions(permissions) { result -> if (result) openPexels() }
    }

    /**
     * After a permission grant, this resumes the same camera flow that a click would have started.
     */
    private val requestCameraPermissionLauncher = view.fragment.registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
        Permissions.checkPermissions(permissions) { result -> if (result) openCamera() }
    }

    // Setup callback for handling camera result
    private val cameraActivityResult = view.fragment.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        ActivityResults.checkResult(result) { success, _ ->
            if (success) {
                // Reads the path that openCamera stored in the model just before launching. The
                // camera writes into that file, so the result intent is not used for the image.
                val uri = Uri.parse(model.currentPhotoPath)
                // 1 means the cover was chosen in openRaftCoverOptions. Any other value, including
                // the 0 set by openRaftImageOptions, crops as the raft image.
                if (model.imageField == 1)
                    view.startCoverCrop(uri)
                else
                    view.startImageCrop(uri)
            }
        }
    }

    // Setup callback for handling gallery result
    private val galleryActivityResult = view.fragment.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        ActivityResults.checkResult(result) { success, data ->
            if (success && data != null) {
                // A successful result with no data, or data without a URI, ends here silently with
                // no overlay shown.
                val uri = data.data
                if (uri != null) {
                    // The overlay stays up across the asynchronous copy. Only
                    // copyFileAndSetSelected or the failure listener below closes it.
                    showWaitOverlay()
                    // Clears earlier temporary files before the storage access framework copy
                    // creates a new one.
                    FileUtils.deleteAllTempFiles()
                    val task: Task<Pair<String, File>> =
                        safHelper.openFileUsingStorageAccessFramework(view.activity.contentResolver, uri)
                    // The copied file is cropped through copyFileAndSetSelected. On failure the
                    // overlay is closed and a generic error dialog is shown instead.
                    task.addOnSuccessListener { copyFileAndSetSelected(it) }
                        .addOnFailureListener {
                            Timber.e("Unable to open file from picker.")
                            closeWaitOverlay()
                            ViewUtils.showErrorDialog(view.activity, view.activity.getString(R.string.oops_default_message))
                        }
                }
            }
        }
    }

    // Setup the intent to handle the gallery and camera flow
    private fun openGallery() {
        ImagePicker.getPickImageIntent(view.activity, null, false, false)

        // ACTION_GET_CONTENT with CATEGORY_OPENABLE asks only for content that can be opened as a
        // stream, which the storage access framework copy needs.
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        // The wildcard type is narrowed by EXTRA_MIME_TYPES on the next line, so the picker offers
        // PNG, JPG/JPEG and GIF images only.
        intent.type = "*/*"
        intent.putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/png", "image/jpg", "image/jpeg", "image/gif"))
        galleryActivityResult.launch(intent)
    }

    private fun openCamera() {
        // If ImagePicker cannot create the file, the IOException is caught, only its stack trace
        // is printed, and the camera is not launched.
        try {
            val file = ImagePicker.createImageFile(view.activity)
            // The path must be stored before launching, because the result callback reads it back
            // from the model and not from the intent.
            model.currentPhotoPath = file.absolutePath
            cameraActivityResult.launch(ImagePicker.createTakePhotoIntent(view.activity, file))
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    private fun openPexels() {
        // A Pexels pick skips the copy step and goes straight to the crop, choosing image or cover
        // by model.imageField as the camera path does.
        val fragment = PexelsBottomSheetFragment { uri ->
            if (model.imageField == 1)
                view.startCoverCrop(uri)
            else
                view.startImageCrop(uri)
        }
        fragment.show(view.activity.supportFragmentManager, fragment.tag)
    }

    // Start cropping the chosen file
    @Synchronized
    private fun copyFileAndSetSelected(result: Pair<String, File>) {
        // A missing file from the copy shows an OK-only alert instead of starting a crop.
        if (result.second == null)
            ViewUtils.makeAlertDialog(view.activity, R.string.oops_title, R.string.oops_default_message, R.string.ok, { di, _ -> di.dismiss() })
                .show()
        else {
            // Wrapped as a file URI so the crop reads the local copy, not the original content
            // URI.
            if (model.imageField == 1)
                view.startCoverCrop(Uri.fromFile(result.second))
            else
                view.startImageCrop(Uri.fromFile(result.second))
        }

        // Runs on both branches, so the overlay opened in the gallery callback is always closed
        // once the copy result arrives.
        closeWaitOverlay()
    }


    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    /// Main raft information
    /////////////////////////////////////////////////////////////////////////////////////////////////////////

    fun initialize(raft: Raft) {
        // Rendering starts from the passed raft right away. The member, join request, invitation
        // and chat room loads begin before the fresh fetch returns.
        model.raft = raft
        initWithRaft()
        showWaitOverlay()
        // The overlay opened here is closed by onGetRaftSuccess or by the FetchRaftFailedEvent
        // handler.
        model.fetchRaft(raft.pk)
    }

    /**
     * Only fetches the raft; initWithRaft is not called on this path.
     */
    fun initialize(raftPk: Int?) {
        showWaitOverlay()
        // The !! throws a NullPointerException if the key is null, before any request is made.
        model.fetchRaft(raftPk!!)
    }

    /**
     * Fires four independent model requests. Their results come back as separate bus events, such
     * as MembersReceivedEvent and JoinRequestsReceivedEvent, handled below in any order.
     */
    private fun initWithRaft() {
        model.getRaftMembers()
        model.getRaftJoinRequests()
        model.getRaftPendingInvitations()
        model.getAdminChatRooms()
    }

    // Callback for when the the members are received
    @Subscribe
    fun onRaftMembersReceived(raftMembers: MembersReceivedEvent) {
        // Otto picks the subscriber by parameter type, so this overload and the count overload
        // below share a name without conflict.
        view.updateRaftMembers(raftMembers.members)
    }

    // Callback for when the the members are received
    @Subscribe
    fun onRaftMembersReceived(raftMembers: MembersCountReceivedEvent) {
        view.updateRaftMembersCount(raftMembers.totalMembersCount)
    }

    /**
     * Loading more reuses the initial member call, and whatever page comes next is decided inside
     * the model.
     */
    @Subscribe
    fun onLoadMoreMembers(loadMoreMembers: LoadMoreMembersEvent?) {
        model.getRaftMembers()
    }

    // Callback for when the the join requests are received
    @Subscribe
    fun onJoinRequestsReceived(raftJoinRequests: JoinRequestsReceivedEvent) {
        view.setJoinRequests(raftJoinRequests.count)
    }

    // Callback for when the the pending invitations are received
    @Subscribe
    fun onPendingInvitationsReceived(raftPendingInvitations: PendingInvitationsReceivedEvent) {
        // Passes model.raft along with the count so the view can render the row for the current
        // raft.
        view.setPendingInvitations(model.raft, raftPendingInvitations.count)
    }

    // Callback for when the the edit name
    @Subscribe
    fun onEditName(editName: EditRaftNameEvent?) {
        // Every text editor built below follows this pattern: title, hint, the current value from
        // model.raft, a flag, the length limit and the field tag, then posts OpenEditFieldEvent.
        // Name and tagline pass true for the flag; description, welcome message and rules pass
        // false.
        val field = EditField(
            view.activity.getString(R.string.name),
            view.activity.getString(R.string.name),
            model.raft.name, true, RAFT_NAME_MAX_LENGTH, EditField.Field.Name
        )
        bus.post(OpenEditFieldEvent(model.raft, field))
    }

    // Callback for when the the edit tagline
    @Subscribe
    fun onEditTagline(editTagline: EditRaftTaglineEvent?) {
        val field = EditField(
            view.activity.getString(R.string.tagline),
            view.activity.getString(R.string.tagline),
            model.raft.teaser, true, RAFT_TAGLINE_MAX_LENGTH, EditField.Field.Tagline
        )
        bus.post(OpenEditFieldEvent(model.raft, field))
    }

    // Callback for when the the edit description
    @Subscribe
    fun onEditDescription(editDescription: EditRaftDescriptionEvent?) {
        // Unlike name and tagline, this editor and the two below use a separate hint string
        // instead of repeating the title.
        val field = EditField(
            view.activity.getString(R.string.description),
            view.activity.getString(R.string.raft_description_hint),
            model.raft.description, false, RAFT_DESCRIPTION_MAX_LENGTH, EditField.Field.Description
        )
        bus.post(OpenEditFieldEvent(model.raft, field))
    }

    // Callback for when the the edit welcome message
    @Subscribe
    fun onEditWelcomeMessage(editWelcomeMessage: EditRaftWelcomeMessageEvent?) {
        val field = EditField(
            view.activity.getString(R.string.welcome_message),
            view.activity.getString(R.string.raft_welcome_message_hint),
            model.raft.welcomeMessage, false, RAFT_WELCOME_MESSAGE_MAX_LENGTH, EditField.Field.WelcomeMessage
        )
        bus.post(OpenEditFieldEvent(model.raft, field))
    }

    // Callback for when the the edit rules are clicked
    @Subscribe
    fun onEditRules(editRaftRules: EditRaftRulesEvent?) {
        val field = EditField(
            view.activity.getString(R.string.rules),
            view.activity.getString(R.string.raft_rules_hint),
            model.raft.rules, false, RAFT_RULES_MAX_LENGTH, EditField.Field.Rules
        )
        bus.post(OpenEditFieldEvent(model.raft, field))
    }

    // Callback for when the raft image options are opened
    @Subscribe
    fun openRaftImageOptions(editRaftImageOptions: OpenRaftImageOptionsEvent) {
        // 0 selects the raft image, 1 the cover
        model.imageField = 0
        // The three lambdas are gallery, camera and Pexels. Each opens its source directly when
        // permission is already held, and otherwise requests permissions first; the matching
        // launcher reopens the source on grant.
        val fragment = AddMediaBottomSheetFragment(
            {
                if (Permissions.hasGalleryPermissions(view.activity))
                    openGallery()
                else
                    requestGalleryPermissionLauncher.launch(Permissions.galleryPermissions)
            },
            {
                if (Permissions.hasCameraPermission(view.activity))
                    openCamera()
                else
                    requestCameraPermissionLauncher.launch(Permissions.cameraPermissions)
            },
            {
                if (Permissions.hasGalleryPermissions(view.activity))
                    openPexels()
                else
                    requestPexelsPermissionLauncher.launch(Permissions.galleryPermissions)
            },
            {},
            {},
            false
        )
        fragment.show(view.activity.supportFragmentManager, fragment.tag)
    }

    // Callback for when the raft cover options are opened
    @Subscribe
    fun openRaftCoverOptions(editRaftCoverOptions: OpenRaftCoverOptionsEvent) {
        // Must be set before any picker opens, because every picker result path reads it to route
        // the image to the cover crop.
        model.imageField = 1
        // The trailing argument tells the sheet whether the raft currently has a cover. The fifth
        // lambda, empty for the raft image, here handles removing the cover.
        val fragment = AddMediaBottomSheetFragment(
            {
                if (Permissions.hasGalleryPermissions(view.activity))
                    openGallery()
                else
                    requestGalleryPermissionLauncher.launch(Permissions.galleryPermissions)
            },
            {
                if (Permissions.hasCameraPermission(view.activity))
                    openCamera()
                else
                    requestCameraPermissionLauncher.launch(Permissions.cameraPermissions)
            },
            {
                if (Permissions.hasGalleryPermissions(view.activity))
                    openPexels()
                else
                    requestPexelsPermissionLauncher.launch(Permissions.galleryPermissions)
            },
            {},
            {
                ViewUtils.makeAlertDialog(view.activity, view.activity.getString(R.string.remove_cover_media_title),
                    view.activity.getString(R.string.remove_cover_media_message, model.raft.name),
                    R.string.post_dialog_positive, { dialog, _ ->
                        showWaitOverlay()
                        // The overlay shown just before this call has no close step in this
                        // lambda. Of the handlers here, onUpdateSuccess and onUpdateFailed are the
                        // ones that close it.
                        model.removeCover()
                        dialog.dismiss()
                    }, R.string.cancel, { dialog, _ -> dialog.dismiss() }, true).show()
            },
            false,
            model.raft.cover != null
        )
        fragment.show(view.activity.supportFragmentManager, fragment.tag)
    }

    // Called once we crop the image and we get the saved uri
    @Subscribe
    fun updateCroppedImageThumbnail(croppedImage: UpdateCroppedImageThumbnailEvent) {
        // The cropped image is resized and compressed into a file before upload, whether it was
        // picked for the image or the cover.
        val file: File = ImageUtils.resizeAndCompressImage(view.activity, croppedImage.uri)
        val requestFile = file.asRequestBody("image/*".toMediaTypeOrNull())
        val body = MultipartBody.Part.createFormData("image", file.name, requestFile)
        model.uploadImage(body)
    }

    @Subscribe
    fun onUploadVideoUncompressed(videoUncompressed: UploadVideoUncompressedEvent) {
        // Turn the video uri into a File object
        val file = FileUtils.getVideoFromMemory(view.activity, videoUncompressed.uri)
        // The URI is turned into a File first, and that File is what the model uploads.
        model.uploadVideo(file)
    }

    // Callback for when the raft update succeeded
    @Subscribe
    fun onUpdateSuccess(editRaftUpdateSuccess: RaftUpdateSuccessEvent) {
        closeWaitOverlay()
        // Replacing the model's raft with the returned one means later editors prefill from the
        // saved values. For example, after a name change, onEditName shows the new name.
        model.raft = editRaftUpdateSuccess.raft
        view.setRaftInformation(editRaftUpdateSuccess.raft)
    }

    // Callback for when the raft update failed
    @Subscribe
    fun onUpdateFailed(editRaftUpdateFailed: RaftUpdateFailedEvent?) {
        // Only the overlay is closed; no error message is shown from here.
        closeWaitOverlay()
    }

    // Callback for when the the manage members are clicked
    @Subscribe
    fun onManageMembers(manageMembersEvent: ManageMembersClickEvent?) {
        bus.post(OpenMemberManagementEvent(model.raft))
    }

    // Callback for when the the edit raft topic are clicked
    @Subscribe
    fun onEditRaftTopic(raftTopicEvent: RaftTopicClickEvent?) {
        bus.post(OpenRaftTopicAndCategoryEvent(model.raft))
    }

    // Callback for when the the edit raft location are clicked
    @Subscribe
    fun onEditRaftLocation(raftLocationEvent: RaftLocationClickEvent?) {
        // Location editing is left to the owner through the constructor callback, not posted on
        // the bus.
        callbackLocationClicked.invoke(model.raft)
    }

    // Callback for when the the edit raft privacy are clicked
    @Subscribe
    fun onEditRaftPrivacy(privacyEvent: RaftPrivacyClickEvent?) {
        bus.post(OpenRaftPrivacyEvent(model.raft))
    }

    // Callback for when failed to get raft information
    @Subscribe
    fun onGetRaftFailed(getRaftFailed: FetchRaftFailedEvent?) {
        closeWaitOverlay()
    }

    // Callback for when raft information was successfully fetched
    @Subscribe
    fun onGetRaftSuccess(getRaftSuccess: FetchRaftSuccessEvent?) {
        // Renders from model.raft, not from anything carried on the event.
        closeWaitOverlay()
        view.setRaftInformation(model.raft)
    }

    // Callback for when the the raft join requests are clicked
    @Subscribe
    fun onRaftJoinRequestsClicked(raftJoinRequestsClick: RaftJoinRequestsClickEvent?) {
        // Only open the raft join requests if there are raft join requests
        if (model.hasJoinRequests())
            // model.hasJoinRequests decides this, so a click with no requests does nothing.
            bus.post(OpenRaftJoinRequestsEvent(model.raft))
    }

    // Callback for when the the raft pending invitations are clicked
    @Subscribe
    fun onRaftPendingInvitationsClicked(raftPendingInvitationsClick: RaftPendingInvitationsClickedEvent?) {
        bus.post(OpenRaftPendingInvitationsEvent(model.raft))
    }

    // Callback for when the the leave raft button is clicked
    @Subscribe
    fun onLeaveRaftClicked(leaveRaft: LeaveRaftClickEvent) {
        // Only notifies the owner. The actual request happens in leaveRaft, which the owner can
        // call later, for example after confirming with the user.
        callbackRaftUnJoined.invoke(model.raft)
    }

    fun leaveRaft() {
        // Paired with the LeaveRaftFailedEvent and LeaveRaftSuccessEvent handlers below, which
        // close this overlay.
        showWaitOverlay()
        model.leaveRaft()
    }

    /**
     * Shares its name with the fetch-failure handler, but Otto dispatches by parameter type, so
     * this runs only for LeaveRaftFailedEvent.
     */
    @Subscribe
    fun onGetRaftFailed(leaveRaftFailed: LeaveRaftFailedEvent?) {
        closeWaitOverlay()
    }

    // Callback for when the leave raft request was successful
    @Subscribe
    fun onGetRaftSuccess(leaveRaftSuccess: LeaveRaftSuccessEvent?) {
        closeWaitOverlay()
        // After a successful leave, the screen backs out as if the user had pressed back.
        view.activity.onBackPressed()
    }

    // Callback for when the invite people button is clicked
    @Subscribe
    fun onInvitePeopleClicked(invitePeopleClick: InvitePeopleClickEvent?) {
        // A frozen raft blocks inviting: the dialog has only an OK button (the 0 and null leave
        // out a second button), and neither the callback nor the invite event fires.
        if (model.raft.isFrozen) {
            ViewUtils
                .makeAlertDialog(
                    view.activity,
                    view.activity.getString(R.string.raft_name_frozen, model.raft.name),
                    view.activity.getString(R.string.raft_invite_frozen),
                    R.string.ok,
                    { dialog, _ ->
                        dialog.dismiss()
                    },
                    0,
                    null,
                    true
                )
                .show()
        } else {
            callbackRaftInvited.invoke(model.raft)
            // The event carries the raft key, the raft name and the active community key from the
            // user's own profile, plus the raft itself. The null leaves one slot empty.
            bus.post(
                StartInvitePeopleEvent(
                    true,
                    model.raft.pk,
                    model.raft.name,
                    model.ownProfile.activeCommunity.pk,
                    null,
                    model.raft
                )
            )
        }
    }

    // Callback for when the the raft banned members are clicked
    @Subscribe
    fun onBannedMembersClicked(bannedMembersClick: BannedMembersClickEvent?) {
        // These handlers post through BusProvider.getInstance() rather than the inherited bus used
        // by the edit handlers.
        BusProvider.getInstance().post(ShowBannedMembersEvent(model.raft))
    }

    // Callback for when the raft restricted members are clicked
    @Subscribe
    fun onRestrictedMembersClicked(restrictedMembersClick: RestrictedMembersClickEvent?) {
        BusProvider.getInstance().post(ShowRestrictedMembersEvent(model.raft))
    }

    // Callback for when the raft freeze status is changed
    @Subscribe
    fun onEditRaftFreeze(freezeEvent: EditRaftFreezeEvent) {
        showWaitOverlay()
        val profile = model.ownProfile
        // The privacy label is derived as follows. INVITE_ONLY and hidden from search and explore
        // gives "SECRET". OPEN gives "PUBLIC". Anything else gives "PRIVATE", including
        // INVITE_ONLY while visible.
        val track: Track = Track.createAdminSafetyFreezeActionTrack(
            profile.activeCommunity.demographic.name, profile.activeCommunity.name,
            profile.analyticsId, "Raft Members", model.raft.name, model.raft.pk,
            model.raft.myRank.toString(), model.raft.isVerified,
            if (model.raft.membership == Raft.MembershipType.INVITE_ONLY && !model.raft.isVisibleSearchAndExplore) "SECRET"
            else if (model.raft.membership == Raft.MembershipType.OPEN) "PUBLIC" else "PRIVATE",
            null, null, null, null,
            null, null, if (freezeEvent.isFrozen) "FREEZE" else "UNFREEZE",
            model.raft.integrationContent
        )
        // The analytics event is built and sent before the model call, so it records the attempt
        // whether or not the change later succeeds.
        TrackRaft.addRaftInfo(track, model.raft)
        Analytics.with(view.activity).track(track)
        // The overlay shown at the top is not closed in this method. onUpdateSuccess and
        // onUpdateFailed are the handlers here that close it.
        model.editFreezeStatus(freezeEvent.isFrozen)
    }

    /**
     * The four content-settings handlers differ only in the SettingsType they pass, which picks
     * the section the content settings screen shows.
     */
    @Subscribe
    fun onEventsSettingsClicked(e: EventsSettingsClickEvent?) {
        BusProvider.getInstance().post(ShowContentSettingsEvent(model.raft, ContentSettingsFragment.SettingsType.Events))
    }

    @Subscribe
    fun onPostsSettingsClicked(e: PostsSettingsClickEvent?) {
        BusProvider.getInstance().post(ShowContentSettingsEvent(model.raft, ContentSettingsFragment.SettingsType.Posts))
    }

    @Subscribe
    fun onCrossPostsSetingsClicked(e: CrossPostsSettingsClickEvent?){
        BusProvider.getInstance().post(ShowContentSettingsEvent(model.raft, ContentSettingsFragment.SettingsType.CrossPosts))
    }

    @Subscribe
    fun onChannelsSettingsClicked(e: ChannelsSettingsClickEvent?) {
        BusProvider.getInstance().post(ShowContentSettingsEvent(model.raft, ContentSettingsFragment.SettingsType.ChatChannels))
    }

    @Subscribe
    fun onMoreSettingsClicked(e: MoreSettingsClickEvent?) {
        BusProvider.getInstance().post(ShowMoreSettingsEvent(model.raft))
    }

    /**
     * Called from outside the bus with an already-updated raft, and only passed on to the view.
     * model.raft is not changed here.
     */
    fun setRaftTopic(raft: Raft) {
        view.setRaftTopic(raft)
    }

    // Callback for when network request time out
    @Subscribe
    fun onUploadTimeout(uploadTimeout: UploadTimeoutEvent) {
        // Both buttons only dismiss, so "try again" does not retry anything from this handler.
        ViewUtils
            .makeAlertDialog(
                view.activity, R.string.poor_connection, R.string.poor_connection_message, R.string.try_again,
                { dialog: DialogInterface, _: Int -> dialog.dismiss() },
                R.string.cancel, { dialog: DialogInterface, _: Int -> dialog.dismiss() }
            )
            .apply {
                // Not cancelable, so the user must tap one of the two buttons to close the dialog.
                setCancelable(false)
            }
            .show()
    }
}
