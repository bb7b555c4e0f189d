/*
 * Runs the screen for creating a channel. It inflates the layout, wires the name, tagline, icon,
 * privacy and topic controls, and passes the entered values to a view model when the create button
 * is tapped. An icon image reaches the view model by one route: the add-media sheet leads to the
 * gallery, the camera or Pexels, each pick goes through the crop activity, and only the cropped
 * URI is stored and shown. The permission launchers repeat the gallery, camera or Pexels step once
 * every required permission is granted. View-model states arrive through a flow and a LiveData and
 * become dialogs, tooltip changes, loading indicators or a navigation back.
 */
package com.dorralia.raftr.channelComposer

import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.core.util.Pair
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.bumptech.glide.Glide
import com.dorralia.raftr.R
import com.dorralia.raftr.activities.CropPhotoActivity
import com.dorralia.raftr.analytics.Analytics
import com.dorralia.raftr.analytics.channels.TrackChannels
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.api.entities.Tooltip
import com.dorralia.raftr.api.entities.TooltipData
import com.dorralia.raftr.api.entities.Topic
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.base.LoadingState
import com.dorralia.raftr.common.activityResults.ActivityResults
import com.dorralia.raftr.common.permissions.Permissions
import com.dorralia.raftr.databinding.FragmentChannelComposerBinding
import com.dorralia.raftr.events.home.MarkTooltipViewedEvent
import com.dorralia.raftr.main.ui.MainActivity
import com.dorralia.raftr.pexels.PexelsBottomSheetFragment
import com.dorralia.raftr.rafttopics.RaftTopicsBottomSheetDialogFragment
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.FileUtils
import com.dorralia.raftr.utils.ImagePicker
import com.dorralia.raftr.utils.ImageUtils
import com.dorralia.raftr.utils.SAFHelper
import com.dorralia.raftr.utils.ThemeUtils
import com.dorralia.raftr.utils.ViewUtils
import com.dorralia.raftr.views.AddMediaBottomSheetFragment
import java.io.File
import java.io.IOException
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class ChannelComposerFragment : BaseFragment() {

    /**
     * Assigned in onCreateView, so every method that touches views must run after that point or it
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var binding: FragmentChannelComposerBinding
    /**
     * Koin's sharedViewModel scopes this to the host activity, so raft, topic, privacyLevel and
     * mediaUri are shared with other fragments of that activity.
     */
    override val viewModel: ChannelComposerViewModel by sharedViewModel()

    private val safHelper = SAFHelper()
    /**
     * Absolute path of the file handed to the camera app; the media result reads it back when the
     * camera returns no data, and it is kept under PHOTO_PATH across recreation.
     */
    internal var currentPhotoPath: String? = null

    /**
     * Permissions
     */
    private val requestIconGalleryPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { results ->
        Permissions.checkPermissions(results) { allRequiredPermissionsGranted ->
            if (allRequiredPermissionsGranted) {
                // Passing false limits the picker to image MIME types, which matches the
                // image-only icon flow that showGalleryOptions starts.
                openGallery(false)
            }
        }
    }

    /**
     * After a grant this opens the photo-only capture intent, not the photo-or-video one.
     */
    private val requestIconCameraPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { results ->
        Permissions.checkPermissions(results) { allRequiredPermissionsGranted ->
            if (allRequiredPermissionsGranted) {
                openCamera(false)
            }
        }
    }

    /**
     * Pexels is gated on the same gallery permission set as the local gallery.
     */
    private val requestPexelsPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { results ->
        Permissions.checkPermissions(results) { allRequiredPermissionsGranted ->
            if (allRequiredPermissionsGranted) {
                openPexels()
            }
        }
    }

    /**
     * Activity Results
     */
    private val addMediaActivityResult =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            ActivityResults.checkResult(result) { success, data ->
                if (success) {
                    // Capture results often come back with no intent or an empty one, so that case
                    // is treated as the camera path and the file at currentPhotoPath is used; with
                    // no stored path nothing happens.
                    if (data == null || (data.data == null && data.clipData  == null)) {
                        currentPhotoPath?.let { imagePath ->
                            val imageUri = imagePath.toUri()
                            // Only a URI that FileUtils.isImage accepts goes on to cropping.
                            if (FileUtils.isImage(requireContext(), imageUri)){
                                addSelectedMediaFromFile(imageUri)
                            }
                        }
                    } else{
                        // Get the image URI from the gallery
                        data.data?.let {
                            if (FileUtils.isImage(requireContext(), it)) {
                                // Only the single data URI is read, so a result that carries
                                // clipData alone ends without change. The gallery URI goes through
                                // the SAF helper first, and the file it returns is what gets
                                // cropped.
                                getMediaFromSAF(it)
                            }
                        }
                    }
                }
            }
        }

    /**
     * Crop Activity Result
     */
    private val cropImageActivityResult =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            ActivityResults.checkResult(result) { success, data ->
                if (success && data != null) {
                    // The cropped URI is read under "media_uri", the same key getCropIntent uses
                    // for its input. API 33 and later use the typed getter; the cast through as?
                    // Uri turns any other value into null, which leaves the preview as it was.
                    val cropedImageUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        data.getParcelableExtra("media_uri", Uri::class.java)
                    } else {
                        data.getParcelableExtra<Parcelable>("media_uri")
                    } as? Uri
                    cropedImageUri?.let {
                        updateImagePreview(it)
                    }
                }
            }
        }

    override fun onCreateViewEvent(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        TODO("Not yet implemented")
    }

    override fun setPresenterInstance(): BaseFragmentPresenter {
        TODO("Not yet implemented")
    }

    /**
     * attachToParent is false because the fragment manager adds the returned root to the container
     * itself.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentChannelComposerBinding.inflate(inflater, container, false)

        return binding.root
    }

    /**
     * The cast requires the host to be MainActivity; any other host throws ClassCastException when
     * the first state arrives.
     */
    private fun observeLoadingState() {
        viewModel.loadingState.observe(viewLifecycleOwner){
            when(it) {
                is LoadingState.Loading -> {
                    (requireActivity() as MainActivity).showBaseLoading()
                }
                is LoadingState.OnIdle -> {
                    (requireActivity() as MainActivity).hideBaseLoading()
                }
            }
        }
    }

    private fun observeCreateChannelState() {
        // launchWhenStarted suspends collection while the view is below STARTED, and the scope
        // belongs to the view lifecycle, so no state is handled after the binding's views are
        // gone.
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            viewModel.channelComposerStatesAsFlow.collect { handleComposerState(it) }
        }
    }

    /**
     * Maps each view-model state to one UI reaction; OnIdle is deliberately a no-op.
     */
    internal fun handleComposerState(state: ChannelComposerState) {
        when (state) {
            is ChannelComposerState.OnCreateChannelFailed -> onCreateChannelFailed(state.message)
            is ChannelComposerState.OnCreateChannelSuccess -> onCreateChannelSuccess(state.room)
            is ChannelComposerState.OnIdle -> { }
            is ChannelComposerState.OnTooltipReceived -> onTooltipReceived(state.tooltip)
            is ChannelComposerState.OnTooltipViewed -> onTooltipViewed()
            is ChannelComposerState.OnUploadImageFailed -> onUploadImageFailed()
        }
    }

    private fun onCreateChannelFailed(exception: String) {
        ViewUtils.showErrorDialog(requireContext(), exception)
    }

    /**
     * The room is tracked for analytics first, then navigateUp returns to the previous
     * destination.
     */
    private fun onCreateChannelSuccess(room: Room) {
        Analytics
            .with(requireContext())
            .track(TrackChannels.onChatGroupCreated(profile, room))
        findNavController().navigateUp()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The path is restored before anything else runs, so a camera result delivered after
        // recreation can still find its file.
        savedInstanceState?.let {
            currentPhotoPath = it.getString(PHOTO_PATH)
        }

        observeCreateChannelState()
        observeLoadingState()

        // The "raft" argument is optional: a null value leaves the raft already in the shared view
        // model. requireArguments still throws if the fragment has no argument bundle at all.
        val raft = requireArguments().getSerializable("raft") as Raft?
        raft?.let {
            viewModel.raft = it
        }

        // The answer comes back asynchronously as OnTooltipReceived through the flow observed
        // above.
        viewModel.fetchTooltip(profile)

        // setupUi reads viewModel.raft for the button label, so the argument has to be assigned
        // before this call.
        setupUi()
        trackPageViewed()
    }

    override fun getPageName(): String {
        return "Channel composer"
    }

    /**
     * The camera writes to currentPhotoPath while this screen may be destroyed, so the path is
     * saved for the result callback.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(PHOTO_PATH, currentPhotoPath)
    }

    private fun onTooltipViewed() {
        binding.tooltip.root.isVisible = false
    }

    private fun onTooltipReceived(tooltipData: Tooltip) {
        binding.tooltip.apply {
            root.isVisible = true
            tooltipTitle.text = tooltipData.title
            tooltipDescription.text = tooltipData.text
        }
    }

    /**
     * Create is enabled only when the name is non-empty and the placeholder is hidden, that is,
     * once an icon has been set. For example, a name of "Books" with no icon leaves it disabled.
     * The tagline never affects the result. The !! throws if the field's text is null.
     */
    fun checkNextAvailability() {
        val isNextButtonEnabled = binding.channelName.text!!.isNotEmpty() && !binding.placeholderLayout.isVisible
        binding.create.isEnabled = isNextButtonEnabled
        if (isNextButtonEnabled) {
            // Enabled state tints the rounded background with the primary color and uses white
            // text; the else branch resets to plain grey.
            ThemeUtils.setTextBackgroundColor(binding.create, ContextCompat.getDrawable(requireContext(), R.drawable.rounded_light_grey_15_background), ColorHelper.primaryColor)
            binding.create.setTextColor(ContextCompat.getColor(requireContext(), R.color.white))
        } else {
            binding.create.setBackgroundResource(R.drawable.rounded_light_grey_15_background)
            binding.create.setTextColor(ContextCompat.getColor(requireContext(), R.color.light_grey))
        }
    }

    /**
     * Loads the URI with Glide into raftImage.
     */
    private fun updateImageThumbnail(imageUri: Uri) {
        Glide.with(requireContext())
            .load(imageUri)
            .into(binding.raftImage)

        // Hiding the placeholder satisfies the icon condition in checkNextAvailability, so this
        // has to happen before that call.
        binding.placeholderLayout.isVisible = false
        binding.iconOptions.root.isVisible = true
        checkNextAvailability()
    }

    /**
     * A null topic changes nothing; a chosen one is stored in the view model and replaces the
     * placeholder with its emoji and name.
     */
    private fun updateTopic(topic: Topic?) {
        topic?.let {
            viewModel.topic = it
            binding.topicPlaceholder.isVisible = false
            binding.topic.text = getString(R.string.topic)
            binding.topicIcon.text = it.iconEmoji
            binding.topicTitle.text = it.name
            checkNextAvailability()
        }
    }

    private fun onTooltipButtonClicked() {
        // Posts the channel-composer tooltip pk on the event bus and hides the tooltip right away,
        // without waiting for an OnTooltipViewed state.
        BusProvider.getInstance().post(MarkTooltipViewedEvent(TooltipData.CHANNEL_COMPOSER.pk))
        onTooltipViewed()
    }

    /**
     * gallery
     */
    private fun showGalleryOptions(showVideoOption : Boolean = true, showRemoveImageOption: Boolean = false) {
        // Each source callback opens its picker directly when permission is held, or starts the
        // matching launcher, which opens it after a grant. The GIF and remove callbacks do
        // nothing, and the GIF entry is hidden.
        val addMediaBottomSheetFragment = AddMediaBottomSheetFragment(
            callbackAddLocalMedia = {
                when {
                    Permissions.hasGalleryPermissions(requireContext()) -> {
                        openGallery(showVideoOption)
                    }
                    else -> {
                        requestIconGalleryPermissionLauncher.launch(Permissions.galleryPermissions)
                    }
                }
            },
            callbackTakePhoto = {
                when {
                    Permissions.hasCameraPermission(requireContext()) -> {
                        openCamera(showVideoOption)
                    }
                    else -> {
                        requestIconCameraPermissionLauncher.launch(Permissions.cameraPermissions)
                    }
                }
            },
            callbackPexels = {
                when {
                    Permissions.hasGalleryPermissions(requireContext()) -> {
                        openPexels()
                    }
                    else -> {
                        requestPexelsPermissionLauncher.launch(Permissions.galleryPermissions)
                    }
                }
            },
            callbackSearchGif = {

            },
            callbackRemoveMedia = {

            },
            isGifVisible = false,
            isRemoveMediaVisible = showRemoveImageOption,
            isVideoAllowed = showVideoOption
        )
        // Shown on childFragmentManager, so the sheet is tied to this fragment's lifecycle.
        addMediaBottomSheetFragment.show(childFragmentManager, addMediaBottomSheetFragment.tag)
    }

    /**
     * Shows the Pexels bottom sheet
     */
    internal fun openPexels() {
        // A Pexels pick goes through addSelectedMediaFromFile, so it is cropped like local images.
        PexelsBottomSheetFragment(imageSelected = { addSelectedMediaFromFile(it) })
            .also {
                it.show(childFragmentManager, it.tag)
            }
    }

    /**
     * Opens camera to take a photo or video
     */
    internal fun openCamera(showVideoOption: Boolean = true) {
        // The target file is created before any intent is built; an IOException is only printed,
        // and no camera is launched.
        try {
            val photoFile = ImagePicker.createImageFile(requireContext())
            if (photoFile.exists()) {
                // showVideoOption picks between the photo-or-video capture intent and the
                // photo-only one.
                val takePhotoIntent = if (showVideoOption) {
                    ImagePicker.createTakePhotoOrVideoIntent(requireContext(), photoFile)
                } else {
                    ImagePicker.createTakePhotoIntent(requireContext(), photoFile)
                }
                // The path must be stored before launch, because the result callback reads it to
                // find the captured image.
                currentPhotoPath = photoFile.absolutePath
                addMediaActivityResult.launch(takePhotoIntent)
            } else {
                // A file that does not exist after creation gets the generic error dialog instead
                // of a camera launch.
                ViewUtils.showErrorDialog(requireContext(), getString(R.string.oops_default_message))
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Opens the crop screen for the selected media.
     */
    internal fun addSelectedMediaFromFile(selectedMediaUri: Uri?) {
        // A null URI is ignored; any other URI is sent to the crop activity, whose result updates
        // the preview.
        selectedMediaUri?.apply {
            val mediaCropIntent = getCropIntent(this)
            cropImageActivityResult.launch(mediaCropIntent)
        }
    }

    internal fun updateImagePreview(uri: Uri) {
        // The string form stored here is what getImageFromMemory reads when the channel is
        // created.
        viewModel.mediaUri = uri.toString()
        updateImageThumbnail(uri)
    }

    internal fun getMediaFromSAF(selectedMediaUri: Uri?) {
        val contentResolver: ContentResolver = requireActivity().contentResolver

        // The !! throws on a null URI. The helper answers asynchronously with a pair of a name and
        // a File, which goes to copyFileAndAddSelected.
        safHelper.openFileUsingStorageAccessFramework(contentResolver, selectedMediaUri!!)
            .addOnSuccessListener { mediaFileData: Pair<String, File> ->
                copyFileAndAddSelected(mediaFileData)
            }
    }

    private fun copyFileAndAddSelected(mediaFileData: Pair<String, File>) {
        // A missing file shows an alert whose OK button only dismisses it; otherwise the file URI
        // is sent to cropping.
        if (mediaFileData.second == null) {
            ViewUtils.makeAlertDialog(
                requireContext(),
                R.string.oops_title,
                R.string.oops_default_message,
                R.string.ok
            ) { dialog, _ -> dialog.dismiss() }.show()
        } else {
            addSelectedMediaFromFile(Uri.fromFile(mediaFileData.second))
        }
    }

    private fun getCropIntent(imageUri: Uri): Intent {
        // The crop activity receives the source under "media_uri" and the mode "square ratio", and
        // the cropped result is read back under the same "media_uri" key.
        return Intent(requireActivity(), CropPhotoActivity::class.java).apply {
            putExtra("media_uri", imageUri)
            putExtra("crop_mode", "square ratio")
        }
    }

    /**
     * Opens gallery to get photo or video
     */
    internal fun openGallery(showVideoOption: Boolean = true) {
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            type = "*/*"
            addCategory(Intent.CATEGORY_OPENABLE)
        }
        if (showVideoOption) {
            intent.putExtra(Intent.EXTRA_MIME_TYPES, ImagePicker.SUPPORTED_MEDIA_TYPES)
        } else {
            // Image-only list used by the icon flow; the wider SUPPORTED_MEDIA_TYPES list is used
            // only when video is allowed.
            intent.putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/png", "image/jpg", "image/jpeg", "image/gif"))
        }
        addMediaActivityResult.launch(intent)
    }

    private fun updatePrivacy(privacyLevel: Int) {
        // Maps the companion constants to an icon, a title and a description; any other value
        // leaves the views unchanged.
        when (privacyLevel) {
            PRIVACY_PUBLIC -> {
                binding.privacyIcon.setImageResource(R.drawable.ic_public_solid_16dp)
                binding.privacyTypeTitle.text = requireContext().getString(R.string.create_channel_public)
                binding.privacyDescription.text = requireContext().getString(R.string.privacy_public_description)
            }
            PRIVACY_PRIVATE -> {
                binding.privacyIcon.setImageResource(R.drawable.ic_private_group_solid)
                binding.privacyTypeTitle.text = requireContext().getString(R.string.create_channel_private)
                binding.privacyDescription.text = requireContext().getString(R.string.privacy_private_description)
            }
            PRIVACY_SECRET -> {
                binding.privacyIcon.setImageResource(R.drawable.ic_privacy_secret_solid)
                binding.privacyTypeTitle.text = requireContext().getString(R.string.secret)
                binding.privacyDescription.text = requireContext().getString(R.string.privacy_secret_description)
            }
        }
    }

    private fun showPrivacyOptions() {
        // The sheet opens with the current level preselected; a choice is written to the view
        // model first, then the labels are refreshed.
        ChannelPrivacyBottomSheetFragment(
            channelPrivacy = viewModel.privacyLevel,
            callbackPrivacySelected = {
                viewModel.privacyLevel = it
                updatePrivacy(it)
            }
        ).also { it.show(childFragmentManager, it.tag) }
    }

    private fun getImageFromMemory(): MultipartBody.Part? {
        viewModel.mediaUri?.let {
            val resizedCompressedImageFile = ImageUtils.resizeAndCompressImage(requireContext(), it.toUri())!!
            val requestFile: RequestBody =
                resizedCompressedImageFile.asRequestBody("image/*".toMediaTypeOrNull())
            return MultipartBody.Part.createFormData(
                "image",
                resizedCompressedImageFile.name,
                requestFile
            )
        }

        return null
    }

    private fun onUploadImageFailed() {
        ViewUtils.showErrorDialog(requireContext(), requireContext().getString(R.string.oops_default_message))
    }

    private fun onTopicClicked() {
        // The current topic's pk is passed so the sheet can mark it as selected. This sheet uses
        // parentFragmentManager, unlike the other sheets here.
        RaftTopicsBottomSheetDialogFragment(
            isOptional = true,
            selectedTopicId = viewModel.topic?.pk,
            callbackTopicSelected = { updateTopic(it) })
            .also { it.show(parentFragmentManager, it.tag) }
    }

    private fun setupUi() {
        binding.apply {

            close.setOnClickListener {
                // Close goes through the activity's back handling.
                requireActivity().onBackPressed()
            }

            create.setOnClickListener {
                // A blank tagline is sent as null; for example, "   " becomes null, while " Hi "
                // is sent unchanged.
                val tagline = if (taglineName.text.toString().isNotBlank()) taglineName.text.toString() else null
                // The image part is built synchronously on the click, before the view model is
                // called.
                viewModel.createOrUpdateChannel(channelName.text.toString(), tagline, getImageFromMemory())
            }

            tooltip.apply {
                tooltipButton.setOnClickListener {
                    onTooltipButtonClicked()
                }
            }

            ThemeUtils.setTextBackgroundColor(
                tv = binding.chooseRaftButton,
                background = ContextCompat.getDrawable(
                    requireContext(),
                    R.drawable.rounded_grey_attachment_background
                ),
                color = ColorHelper.backgroundColor
            )
            // The label comes from viewModel.raft, so it is empty when no raft was set.
            chooseRaftButton.text = viewModel.raft?.name

            // Both image areas open the sheet with video and remove-media hidden.
            placeholderLayout.setOnClickListener {
                showGalleryOptions(false, false)
            }

            iconOptions.root.setOnClickListener {
                showGalleryOptions(false, false)
            }

            ThemeUtils.setTextInputColor(raftNameTextInput, ColorHelper.primaryColor)
            ThemeUtils.resetEditTextCursorColor(requireContext(), channelName)

            ThemeUtils.setTextInputColor(raftTaglineTextInput, ColorHelper.primaryColor)
            ThemeUtils.resetEditTextCursorColor(requireContext(), taglineName)

            // One watcher serves both fields, and only afterTextChanged acts, re-evaluating the
            // create button after every edit.
            val textWatcher = object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

                }

                override fun afterTextChanged(s: Editable) {
                    checkNextAvailability()
                }
            }

            channelName.addTextChangedListener(textWatcher)
            taglineName.addTextChangedListener(textWatcher)

            privacyContainer.setOnClickListener {
                showPrivacyOptions()
            }

            topicContainer.setOnClickListener {
                onTopicClicked()
            }
        }
    }

    companion object {
        /**
         * Bundle key for currentPhotoPath. The privacy values 1 to 3 are stored in
         * viewModel.privacyLevel and decoded by updatePrivacy.
         */
        private const val PHOTO_PATH = "photo_path"
        const val PRIVACY_PUBLIC = 1
        const val PRIVACY_PRIVATE = 2
        const val PRIVACY_SECRET = 3
    }

}
