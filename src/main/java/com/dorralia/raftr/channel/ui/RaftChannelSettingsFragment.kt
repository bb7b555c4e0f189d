/*
 * Shows and edits the settings of a chat room held in a RaftChannelViewModel shared through Koin.
 * The room comes in as the "room" argument and is stored on the view model. It then drives the
 * first drawing of the screen, a members fetch and a channel refresh. Results come back on two
 * flows that are collected while the view is started, and each state goes to a handler that
 * redraws the screen, shares a link or leaves after a leave or delete. Changing the icon runs as a
 * chain: pick a source, request permission, open the gallery, camera or Pexels, crop to a square,
 * then upload as multipart.
 */
package com.dorralia.raftr.channel.ui

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.util.Pair
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.dorralia.raftr.R
import com.dorralia.raftr.activities.CropPhotoActivity
import com.dorralia.raftr.adapters.ChannelMemberCompactAdapter
import com.dorralia.raftr.analytics.Analytics
import com.dorralia.raftr.analytics.Track
import com.dorralia.raftr.analytics.channels.TrackChannels
import com.dorralia.raftr.analytics.common.TrackRaft
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.api.entities.ShortUrlResult
import com.dorralia.raftr.api.entities.Topic
import com.dorralia.raftr.api.entities.body.CreateChannelBody
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.base.LoadingState
import com.dorralia.raftr.common.activityResults.ActivityResults
import com.dorralia.raftr.common.extensions.popBackStack
import com.dorralia.raftr.common.permissions.Permissions
import com.dorralia.raftr.databinding.FragmentRaftChannelSettingsBinding
import com.dorralia.raftr.fragments.BannedMembersFragment
import com.dorralia.raftr.fragments.ChannelRequestsFragment
import com.dorralia.raftr.main.ui.MainActivity
import com.dorralia.raftr.pexels.PexelsBottomSheetFragment
import com.dorralia.raftr.rafttopics.RaftTopicsBottomSheetDialogFragment
import com.dorralia.raftr.utils.ChatUtils
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.ImagePicker
import com.dorralia.raftr.utils.ImageUtils
import com.dorralia.raftr.utils.SAFHelper
import com.dorralia.raftr.utils.ThemeUtils
import com.dorralia.raftr.utils.ViewUtils
import com.dorralia.raftr.utils.channelPrivacy
import com.dorralia.raftr.views.AddMediaBottomSheetFragment
import java.io.File
import java.io.IOException
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import timber.log.Timber

/**
 * Most actions either navigate with the current room serialized into a Bundle or call the view
 * model, whose later state emissions update this screen.
 */
class RaftChannelSettingsFragment : BaseFragment() {

    private lateinit var binding: FragmentRaftChannelSettingsBinding

    /**
     * sharedViewModel scopes the instance to the host activity, so other fragments of that
     * activity see the same room and states.
     */
    override val viewModel: RaftChannelViewModel by sharedViewModel()

    /**
     * Created in setupUi, so any handler that touches it, such as onMembersSuccess, must run after
     * setupUi.
     */
    private lateinit var membersAdapter: ChannelMemberCompactAdapter

    override fun onCreateViewEvent(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        TODO("Not yet implemented")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The binding is kept in a lateinit field because setupUi and every state handler read it
        // after this returns.
        binding = FragmentRaftChannelSettingsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // launchWhenStarted suspends collection while the view is below STARTED and cancels it
        // with the view lifecycle, so handlers never touch a destroyed binding.
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            viewModel.raftChannelStatesAsFlow.collect { state ->
                handleRaftChannelState(state)
            }
        }

        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            viewModel.raftChannelInfoStatesAsFlow.collect { state ->
                handleRaftChannelInfoState(state)
            }
        }

        // The room must be set before setupUi, which reads viewModel.room at once. The collectors
        // above only start after onViewCreated returns, so they also see the room already set.
        viewModel.room = requireArguments().getSerializable("room") as Room
        observeLoadingState()
        setupUi()
        // The members request follows setupUi because its success handler uses membersAdapter,
        // which setupUi creates.
        viewModel.getMembers()
        viewModel.refreshChannel()
        trackPageViewed()
    }

    override fun getPageName(): String = "Chatroom Settings"

    override fun setPresenterInstance(): BaseFragmentPresenter {
        TODO("Not yet implemented")
    }

    internal fun handleRaftChannelInfoState(state: RaftChannelInfoState) {
        // Only leave and delete success are handled here; every other info state is ignored.
        when (state) {
            is RaftChannelInfoState.OnLeaveChannelSuccess -> onNotInChannel()
            is RaftChannelInfoState.OnDeleteChannelSuccess -> onDeleteChannelSuccess(state.room)
            else -> {}
        }
    }

    /**
     * The event is tracked with the room carried by the state, not with viewModel.room, and the
     * screen is then left as it is after a leave.
     */
    private fun onDeleteChannelSuccess(room: Room) {
        trackChatGroupDeleted(room)
        onNotInChannel()
    }

    internal fun handleRaftChannelState(state: RaftChannelState) {
        // States without a branch fall through to the empty else and change nothing.
        when (state) {
            is RaftChannelState.OnShareShortUrlSuccess -> onShortUrlSuccess(state.url)
            is RaftChannelState.OnMembersSuccess -> onMembersSuccess(state.members)
            is RaftChannelState.OnEditSuccess -> onEditSuccess()
            is RaftChannelState.OnChannelRefresh -> onChannelRefresh(state.channel)
            else -> {}
        }
    }

    /**
     * Redraws from the refreshed room. The raft-less (PMG) setup runs second, and only when the
     * room has no raft.
     */
    private fun onChannelRefresh(channel: Room) {
        with (binding) {
            initWithChannel(binding, requireContext(), channel)

            if (channel.raft == null) {
                initWithPMG(binding, requireContext())
            }
        }
    }

    private fun onNotInChannel() {
        // setIdle is called before popping, so the shared view model does not stay in its current
        // state for the screens below.
        viewModel.setIdle()
        findNavController().popBackStack(2)
    }

    /**
     * Redraws from viewModel.room rather than from any state payload, so the view model's room is
     * the source for the edited values.
     */
    private fun onEditSuccess() {
        trackChatGroupEdited(viewModel.room)
        with(binding) {
            initWithChannel(this, requireContext(), viewModel.room)
        }
    }

    /**
     * Rows are appended to the adapter, and then setIdle is called on the view model.
     */
    private fun onMembersSuccess(members: List<Profile>) {
        membersAdapter.addMembers(members)
        viewModel.setIdle()
    }

    /**
     * Builds a plain-text ACTION_SEND intent whose text uses the community display name, or its
     * name when that is null, plus the profile name, the room name and the short URL, and shows a
     * chooser.
     */
    private fun onShortUrlSuccess(url: ShortUrlResult) {
        val shareIntent = Intent()
        shareIntent.action = Intent.ACTION_SEND
        shareIntent.putExtra(
            Intent.EXTRA_TEXT,
            getString(
                R.string.check_this_channel_share,
                profile.activeCommunity.displayName ?: profile.activeCommunity.name,
                profile.name,
                ChatUtils.getChatRoomName(viewModel.room),
                url.absoluteUrl
            )
        )
        shareIntent.type = "text/plain"
        startActivity(
            Intent.createChooser(
                shareIntent,
                getString(R.string.share_to)
            )
        )
    }

    private fun setupUi() {
        // Must be assigned before getMembers runs, because onMembersSuccess uses this adapter.
        membersAdapter = ChannelMemberCompactAdapter(requireContext())

        with(binding)
        {
            channelIcon.clipToOutline = true
            channelInfoMembersRecycler.adapter = membersAdapter

            // The freeze section is always made visible here, whatever the room.
            freeze.root.visibility = View.VISIBLE

            ThemeUtils.setTextColor(leaveChannelButton, ColorHelper.getBackgroundColor())
            ThemeUtils.setTextColor(leaderTranferButton, ColorHelper.getBackgroundColor())

            initWithChannel(this, requireContext(), viewModel.room)

            if (viewModel.room.raft == null) {
                initWithPMG(binding, requireContext())
            }

            // The listener fires on every checked change, including ones made in code after this
            // point, and each change sends an analytics event and a freeze edit.
            freeze.freezeSwitch.setOnCheckedChangeListener { _, isChecked ->
                onEditRaftFreeze(isChecked)
            }

            backButton.setOnClickListener { requireActivity().onBackPressed() }

            shareButton.setOnClickListener { onShareClicked() }
            // The share button shows only when privacyLevel equals 1 and is GONE for every other
            // value.
            shareButton.visibility = if (viewModel.room.privacyLevel == 1) {
                View.VISIBLE
            } else View.GONE

            leaveChannelButton.setOnClickListener { onLeaveClicked() }
            channelInfoEditNameContainer.setOnClickListener { onEditChannelNameClicked() }
            channelInfoEditDescriptionContainer.setOnClickListener { onEditChannelDescriptionClicked() }
            privacy.root.setOnClickListener { onEditChannelPrivacyClicked() }
            // The see-all button, the members caption and the members container all open the same
            // member list.
            seeAllMembersButton.setOnClickListener {
                navigateToChatChannelMemberFragment()
            }
            channelInfoMembersCaption.setOnClickListener {
                navigateToChatChannelMemberFragment()
            }
            membersContainer.setOnClickListener {
                navigateToChatChannelMemberFragment()
            }
            // Mode 1 lists join requests, mode 3 lists pending invites
            requestsContainer.setOnClickListener {
                navigateToChannelRequestsFragment(ChannelRequestsFragment.CHANNEL_REQUESTS_MODE)
            }
            pendingInvitesContainer.setOnClickListener {
                navigateToChannelRequestsFragment(ChannelRequestsFragment.CHANNEL_PENDING_INVITATIONS_MODE)
            }
            bannedMembersContainer.setOnClickListener {
                navigateToBannedMembersFragment(BannedMembersFragment.LimitType.Banned)
            }
            restrictedMembersContainer.setOnClickListener {
                navigateToBannedMembersFragment(BannedMembersFragment.LimitType.Restricted)
            }
            deleteChannelButton.setOnClickListener { onDeleteChannelClicked() }

            invitePeopleCaption.setText(R.string.invite_people_caption)
            invitePeopleContainer.setOnClickListener { navigateToInvitePeopleFragment() }
            leaderTranferButton.setOnClickListener { onLeaderTransferClicked() }
            channelIcon.setOnClickListener { onChannelIconClicked() }
            topicSection.topicContainer.setOnClickListener { onTopicClicked() }
        }
    }

    private fun onTopicClicked() {
        // The sheet gets true, the current topic pk (null when the room has no topic) and a
        // callback that fires with the topic the user picks.
        RaftTopicsBottomSheetDialogFragment(
            true,
            viewModel.room.topic?.pk,
            this::onChannelTopicSelected
        ).also {
            it.show(parentFragmentManager, it.tag)
        }
    }

    /**
     * Rebuilds a full CreateChannelBody from the current room, so only the topic changes. The raft
     * pk is null for raft-less rooms, and the fifth argument is always null here.
     */
    private fun onChannelTopicSelected(selectedTopic: Topic) {
        with (viewModel.room) {
            val channelToEdit = CreateChannelBody(
                name,
                raft?.pk,
                description,
                privacyLevel,
                null,
                selectedTopic
            )

            viewModel.editChannel(channelToEdit)
        }
    }

    private fun onChannelIconClicked() {
        // The first three callbacks are gallery, camera and Pexels, each gated on its permission.
        // The gallery and Pexels options both use the gallery permission set, and the camera
        // option uses the camera set.
        AddMediaBottomSheetFragment(
            {
                if (Permissions.hasGalleryPermissions(requireContext())) {
                    openGallery()
                } else {
                    requestGalleryPermissionLauncher.launch(Permissions.getGalleryPermissions())
                }
            },
            {
                if (Permissions.hasCameraPermission(requireContext())) {
                    openCamera()
                } else {
                    requestCameraPermissionLauncher.launch(Permissions.getCameraPermissions());
                }
            },
            {
                if (Permissions.hasGalleryPermissions(requireContext())) {
                    openPexels()
                } else {
                    requestPexelsPermissionLauncher.launch(Permissions.getGalleryPermissions())
                }
            },
            {},
            {},
            false,
        ).also {
            it.show(parentFragmentManager, it.tag)
        }
    }

    /**
     * Launchers are property initializers, so they are registered while the fragment is
     * constructed, as the Activity Result API requires. Each one opens its source only when
     * checkPermissions reports that access was granted.
     */
    private val requestGalleryPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        Permissions.checkPermissions(permissions) { isPermitted ->
            if (isPermitted) {
                openGallery()
            }
        }
    }

    private val requestPexelsPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        Permissions.checkPermissions(permissions) { isPermitted ->
            if (isPermitted) {
                openPexels()
            }
        }
    }

    private val requestCameraPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        Permissions.checkPermissions(permissions) { isPermitted ->
            if (isPermitted) {
                openCamera()
            }
        }
    }

    /**
     * Reads currentPhotoPath, which openCamera set just before launching, and passes it to the
     * crop step.
     */
    private val cameraActivityResult = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        ActivityResults.checkResult(result) { resultOk, _ ->
            if (resultOk) {
                val imageUri = Uri.parse(currentPhotoPath)
                startCrop(imageUri)
            }
        }
    }

    private val galleryActivityResult = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        ActivityResults.checkResult(result) { okResult, data ->
            if (okResult) {
                // A result without a data URI does nothing. A failure opening the file through SAF
                // is logged and shown as an error.
                data?.data?.let {
                    safHelper.openFileUsingStorageAccessFramework(requireContext().contentResolver, it)
                        .addOnSuccessListener { pair ->
                            copyFileAndSetSelected(pair)
                        }
                        .addOnFailureListener { exception ->
                            Timber.e(exception)
                            ViewUtils.showErrorDialog(requireContext(), getString(R.string.oops_default_message))
                        }
                }
            }
        }
    }
    /**
     * A single instance used to open files picked from the gallery result.
     */
    internal val safHelper = SAFHelper()

    /**
     * The name in the pair is not used. A null file shows an alert with one OK button and stops,
     * and any other file is sent to the crop step as a file URI.
     */
    internal fun copyFileAndSetSelected(nameAndContent: Pair<out String?, out File?>) {
        if (nameAndContent.second == null) {
            ViewUtils.makeAlertDialog(
                requireContext(),
                R.string.oops_title,
                R.string.oops_default_message,
                R.string.ok,
                { dialog, _ ->
                    dialog.dismiss()
                }
            ).show()
            return
        }

        startCrop(android.net.Uri.fromFile(nameAndContent.second))
    }

    /**
     * The first callback flag is not read. An upload starts only when the returned intent carries
     * a "media_uri" extra. From API 33 the typed getParcelableExtra is used, and older versions
     * use the deprecated untyped form.
     */
    private val cropImageActivityResult = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        ActivityResults.checkResult(result) { _, data ->
            val mediaUri: Parcelable? = when {
                data == null -> null
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ->
                    data.getParcelableExtra("media_uri", Parcelable::class.java)
                else -> @Suppress("DEPRECATION") data.getParcelableExtra<Parcelable>("media_uri")
            }
            if (mediaUri != null) {
                // The extra is read as a Parcelable and cast to Uri, so anything else stored under
                // "media_uri" would throw here.
                val uri = mediaUri as Uri
                viewModel.uploadImage(getMultiBodyPartFromUri(uri))
            }
        }
    }

    /**
     * Holds the path of the camera output file between openCamera and cameraActivityResult. It is
     * null until the camera has been opened once.
     */
    internal var currentPhotoPath: String? = null
    internal fun openGallery() {
        ImagePicker.getPickImageIntent(requireContext(), null, false, false)

        // The intent uses a wildcard type, and EXTRA_MIME_TYPES narrows the picker to PNG, JPG,
        // JPEG and GIF.
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.type = "*/*"
        val mimetypes = arrayOf("image/png", "image/jpg", "image/jpeg", "image/gif")
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes)

        galleryActivityResult.launch(intent)
    }

    /**
     * The output file is created and its path stored before launching, so the result callback can
     * find the photo. If file creation throws IOException, only the stack trace is printed and no
     * camera opens.
     */
    internal fun openCamera() {
        try {
            val imageFile = ImagePicker.createImageFile(activity)
            currentPhotoPath = imageFile.absolutePath
            val takePhotoIntent = ImagePicker.createTakePhotoIntent(activity, imageFile)
            cameraActivityResult.launch(takePhotoIntent)
        } catch (ex: IOException) {
            ex.printStackTrace()
        }
    }

    internal fun openPexels() {
        // A Pexels pick goes straight to the crop step with the chosen URI. The sheet is shown on
        // the activity's fragment manager and is skipped if the fragment has no activity.
        val fragment = PexelsBottomSheetFragment({ uri ->
            startCrop(uri)
        })
        activity?.supportFragmentManager?.let {
            fragment.show(it, fragment.tag)
        }
    }

    internal fun getMultiBodyPartFromUri(uri: Uri?): MultipartBody.Part {
        val file = ImageUtils.resizeAndCompressImage(requireContext(), uri)
        val requestFile: RequestBody = file.asRequestBody("image/*".toMediaTypeOrNull())
        return MultipartBody.Part.createFormData(
            "image",
            file.name,
            requestFile
        )
    }

    /**
     * All three sources meet here. CropPhotoActivity gets the URI under "media_uri" and the mode
     * "square ratio", and its result returns through cropImageActivityResult.
     */
    internal fun startCrop(mediaUri: Uri?) {
        val intent = Intent(activity, CropPhotoActivity::class.java)
        intent.putExtra("media_uri", mediaUri)
        intent.putExtra("crop_mode", "square ratio")
        cropImageActivityResult.launch(intent)
    }


    /**
     * The positive button navigates first and then dismisses the dialog. Cancel only dismisses.
     */
    private fun onLeaderTransferClicked() {
        ViewUtils.makeAlertDialog(requireContext(),
            R.string.transfer_leadership_role,
            R.string.transfer_leadership_role_message,
            R.string.yes_transfer,
            { dialog, _ ->
                navigateToLeaderTransfer()

                dialog.dismiss()
            },
            R.string.cancel,
            { dialog, _ ->
                dialog.dismiss()
            }
        ).show()
    }

    private fun navigateToLeaderTransfer() {
        val navigateArgs = Bundle()
        // The destination receives the room under "channel" and the fixed transfer type
        // "channel_transfer".
        navigateArgs.putSerializable("channel", viewModel.room)
        navigateArgs.putString("transfer_type", "channel_transfer")
        findNavController().navigate(R.id.action_raftChannelSettingsFragment_to_leaderTransferFragment,
        navigateArgs)
    }

    private fun onDeleteChannelClicked() {
        // Confirming calls deleteChannel. Success arrives later as OnDeleteChannelSuccess, which
        // tracks the deletion and leaves the screen.
        ViewUtils.makeAlertDialog(activity,
            R.string.info_delete_dialog_title,
            R.string.info_delete_dialog_body,
            R.string.info_delete_dialog_positive,
            { _, _ ->
                viewModel.deleteChannel()
            },
            R.string.cancel,
            { dialog, _ ->
                dialog.dismiss()
            }
        ).show()
    }

    private fun onEditRaftFreeze(isChecked: Boolean) {
        // The receiver is the room's raft and may be null. A null raft reports "PMG", and a
        // non-null raft reports "CHANNEL".
        with(viewModel.room.raft) {
            val profile = sharedPreferences.ownProfile;
            val track = Track.createAdminSafetyFreezeActionTrack(
                profile.activeCommunity.demographic.name,
                profile.activeCommunity.name,
                profile.analyticsId,
                "Channel Members",
                this?.name,
                this?.pk,
                this?.myRank?.toString(),
                this?.isVerified,
                when {
                    // Privacy label: INVITE_ONLY and hidden from search and explore gives SECRET,
                    // OPEN gives PUBLIC, and anything else gives PRIVATE. A null raft also gives
                    // PRIVATE, because neither comparison matches.
                    this?.membership == Raft.MembershipType.INVITE_ONLY && !this.isVisibleSearchAndExplore -> "SECRET"
                    this?.membership == Raft.MembershipType.OPEN -> "PUBLIC"
                    else -> "PRIVATE"
                },
                viewModel.room.pk.toString(),
                viewModel.room.name,
                viewModel.room.channelPrivacy,
                viewModel.room.isDefaultChannel,
                viewModel.room.myRank.toString(),
                if (this != null) "CHANNEL" else "PMG",
                if (isChecked) "FREEZE" else "UNFREEZE",
                this?.integrationContent
            )

            TrackRaft.addRaftInfo(track, this)

            Analytics.with(requireContext())
                .track(track)
        }

        // The analytics event is sent before the edit is requested, so it is recorded even if the
        // edit later fails.
        viewModel.editFreezeStatus(isChecked)
    }


    /**
     * Name and description editing share one destination, told apart by the "edit_field" value.
     */
    private fun onEditChannelNameClicked() {
        val bundle = Bundle()
        bundle.putSerializable("room", viewModel.room)
        bundle.putString("edit_field", "name")
        findNavController().navigate(R.id.action_raftChannelSettingsFragment_to_editChannelFieldFragment, bundle)
    }

    private fun onEditChannelDescriptionClicked() {
        val bundle = Bundle()
        bundle.putSerializable("room", viewModel.room)
        bundle.putString("edit_field", "description")
        findNavController().navigate(R.id.action_raftChannelSettingsFragment_to_editChannelFieldFragment, bundle)
    }

    private fun onEditChannelPrivacyClicked() {
        val bundle = Bundle()
        // No arguments are passed here. The destination is a fragment of the same activity and can
        // read the room from the shared view model.
        findNavController().navigate(R.id.action_raftChannelSettingsFragment_to_editChannelPrivacyFragment, bundle)
    }

    private fun onLeaveClicked() {
        ViewUtils.makeAlertDialog(activity,
            R.string.info_leave_dialog_title,
            R.string.info_leave_dialog_body,
            R.string.info_leave_dialog_positive,
            { _, _ ->
                leaveChannel()
            },
            R.string.cancel,
            { dialog, _ ->
                dialog.dismiss()
            }
        ).show()
    }

    /**
     * The unjoin event is tracked before the leave request. Success then arrives as
     * OnLeaveChannelSuccess.
     */
    private fun leaveChannel() {
        trackOnChatGroupUnjoined(viewModel.room)
        viewModel.leaveRoom()
    }

    private fun onShareClicked() {
        trackOnChatGroupShared(viewModel.room)

        val pk = sharedPreferences.ownProfile.pk
        val communityUsername = sharedPreferences.ownProfile.activeCommunity.name
        val communityWebsite = sharedPreferences.ownProfile.activeCommunity.webClientUrl
        // Example: with room pk 42, own pk 7 and community name "my club", this becomes the
        // website followed by
        // /messages/room/42/?invited_by=7&utm_source=7&utm_term=my%20club&utm_campaign=share. Only
        // the community name is URL-encoded.
        val longUrl = communityWebsite + "/messages/room/" + viewModel.room.pk + "/?invited_by=" + pk + "&utm_source=" + pk + "&utm_term=" + Uri.encode(communityUsername) + "&utm_campaign=share"
        // The short URL comes back as OnShareShortUrlSuccess, which opens the share chooser.
        viewModel.getShareShortUrl(longUrl)
    }

    private fun observeLoadingState() {
        // Loading and OnIdle show and hide the host's loading overlay. This assumes the host
        // activity is MainActivity, and any other loading state is ignored.
        viewModel.loadingState.observe(viewLifecycleOwner, {
            when (it) {
                is LoadingState.Loading -> {
                    (requireActivity() as MainActivity).showBaseLoading()
                }
                is LoadingState.OnIdle -> {
                    (requireActivity() as MainActivity).hideBaseLoading()
                }
            }
        })
    }

    private fun navigateToChatChannelMemberFragment() {
        val bundle = Bundle()
        bundle.putSerializable("room", viewModel.room)
        // The member list gets the admin flag taken from the room and from_navigation set to true.
        bundle.putBoolean("is_admin", viewModel.room.isAdmin)
        bundle.putBoolean("from_navigation", true)
        findNavController().navigate(R.id.action_raftChannelSettingsFragment_to_channelMemberListFragment, bundle)
    }

    private fun navigateToChannelRequestsFragment(requestMode: Int) {
        val bundle = Bundle()
        bundle.putSerializable("room", viewModel.room)
        bundle.putInt("mode", requestMode)
        findNavController().navigate(R.id.action_raftChannelSettingsFragment_to_channelRequestsFragment, bundle)
    }

    private fun navigateToBannedMembersFragment(limitType: BannedMembersFragment.LimitType) {
        val bundle = Bundle()
        bundle.putSerializable("room", viewModel.room)
        bundle.putSerializable("type", limitType)
        findNavController().navigate(R.id.action_raftChannelSettingsFragment_to_bannedMembersFragment, bundle)
    }

    private fun navigateToInvitePeopleFragment() {
        val bundle = Bundle()
        // The room is passed as its pk string and display name along with the serialized room,
        // with is_invite set to true.
        bundle.putString("room_id", viewModel.room.pk.toString())
        bundle.putString("room_name", ChatUtils.getChatRoomName(viewModel.room))
        bundle.putBoolean("is_invite", true)
        bundle.putSerializable("room", viewModel.room)
        findNavController().navigate(R.id.action_raftChannelSettingsFragment_to_invitePeopleFragment, bundle)
    }

    /**
     * Each tracking helper sends one TrackChannels event built from the profile and the given
     * room.
     */
    private fun trackOnChatGroupUnjoined(room: Room) {
        Analytics.with(requireContext()).track(TrackChannels.onChatGroupUnJoined(profile, room))
    }

    private fun trackOnChatGroupShared(room: Room) {
        Analytics.with(requireContext()).track(TrackChannels.onChatGroupShared(profile, room))
    }

    private fun trackChatGroupDeleted(room: Room) {
        Analytics.with(requireContext()).track(TrackChannels.onChatGroupDeleted(profile, room))
    }

    private fun trackChatGroupEdited(room: Room) {
        Analytics.with(requireContext()).track(TrackChannels.onChatGroupEdited(profile, room))
    }
}
