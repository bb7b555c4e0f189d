/*
 * Drives the screen for composing a new raft. It gathers a name, a tagline, an icon, an optional
 * cover, a topic, a location, privacy and longer text fields, and enables the next button only
 * once the required ones are set. Picked or captured images pass through CropPhotoActivity, while
 * videos are compressed instead. Either way the result reaches updateImagePreview, which stores it
 * in the activity-scoped RaftComposerViewModel in the slot chosen by viewModel.forCover, so every
 * entry point sets that flag before opening a picker. View-model replies arrive through
 * raftComposerStatesAsFlow and loadingState. A successful image upload turns the form into a
 * CreateRaftBody that is posted on the bus.
 */
package com.dorralia.raftr.raftComposer

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.util.Pair
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController

import com.abedelazizshe.lightcompressorlibrary.CompressionListener
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.libraries.places.api.model.AutocompletePrediction
import com.google.android.libraries.places.api.model.PlaceLikelihood
import com.dorralia.raftr.R
import com.dorralia.raftr.activities.CropPhotoActivity
import com.dorralia.raftr.api.entities.CommunityLocation
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.RaftPrivacy
import com.dorralia.raftr.api.entities.Tooltip
import com.dorralia.raftr.api.entities.TooltipData
import com.dorralia.raftr.api.entities.Topic
import com.dorralia.raftr.api.entities.body.CreateRaftBody
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.base.LoadingState
import com.dorralia.raftr.common.activityResults.ActivityResults
import com.dorralia.raftr.common.permissions.Permissions
import com.dorralia.raftr.databinding.FragmentRaftComposerBinding
import com.dorralia.raftr.events.home.MarkTooltipViewedEvent
import com.dorralia.raftr.events.home.StartInvitePeopleEvent
import com.dorralia.raftr.events.raftsettings.OpenRaftTopicAndCategoryEvent
import com.dorralia.raftr.main.ui.MainActivity
import com.dorralia.raftr.mvp.presenter.fragment.RaftSettingsPresenter.Companion.RAFT_DESCRIPTION_MAX_LENGTH
import com.dorralia.raftr.mvp.presenter.fragment.RaftSettingsPresenter.Companion.RAFT_NAME_MAX_LENGTH
import com.dorralia.raftr.mvp.presenter.fragment.RaftSettingsPresenter.Companion.RAFT_RULES_MAX_LENGTH
import com.dorralia.raftr.mvp.presenter.fragment.RaftSettingsPresenter.Companion.RAFT_TAGLINE_MAX_LENGTH
import com.dorralia.raftr.mvp.presenter.fragment.RaftSettingsPresenter.Companion.RAFT_WELCOME_MESSAGE_MAX_LENGTH
import com.dorralia.raftr.pexels.PexelsBottomSheetFragment
import com.dorralia.raftr.rafttopics.RaftTopicsBottomSheetDialogFragment
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.FileUtils
import com.dorralia.raftr.utils.ImagePicker
import com.dorralia.raftr.utils.ImageUtils
import com.dorralia.raftr.utils.SAFHelper
import com.dorralia.raftr.utils.ThemeUtils
import com.dorralia.raftr.utils.updateCompressionProgress
import com.dorralia.raftr.utils.ViewUtils
import com.dorralia.raftr.views.AddMediaBottomSheetFragment
import com.dorralia.raftr.views.LocationBottomSheetFragment

import java.io.File
import java.io.IOException

import jp.wasabeef.glide.transformations.BlurTransformation

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class RaftComposerFragment : BaseFragment() {

    /**
     * Assigned in onCreateView; reading it before then throws
     * UninitializedPropertyAccessException, because it is lateinit.
     */
    private lateinit var binding: FragmentRaftComposerBinding
    //  ViewModel
    override val viewModel by sharedViewModel<RaftComposerViewModel>(
        owner = { requireActivity() },
    )

    /**
     * One helper instance serves both SAF copy paths, getMediaFromSAF and getVideoFromSAF.
     */
    private val safHelper = SAFHelper()
    /**
     * Holds the dialog shown during video compression, so that progress updates and dismissal
     * reach the same instance; it stays null until the first compression starts.
     */
    private var compressionDialog: Dialog? = null
    /**
     * Kept so that later location pages, search results and nearby places can be pushed into the
     * sheet that is already showing, instead of opening a new one; see onLocationsReceived.
     */
    private var locationsBottomSheetFragment: LocationBottomSheetFragment? = null
    /**
     * Absolute path of the file created for camera capture. openCamera sets it before launching,
     * onSaveInstanceState and onViewCreated carry it across recreation, and addMediaActivityResult
     * reads it when the result holds no URI.
     */
    internal var currentPhotoPath: String? = null

    /**
     * Each permission launcher reruns its action only when Permissions.checkPermissions accepts
     * the result map. Icon launchers pass false (images only) and cover launchers pass true, so a
     * grant resumes in the same mode the user started in.
     */
    private val requestIconGalleryPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissionsMap ->
            Permissions.checkPermissions(permissionsMap) { openGallery(false) }
        }

    private val requestIconCameraPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissionsMap ->
            Permissions.checkPermissions(permissionsMap) { openCamera(false) }
        }

    private val requestCoverGalleryPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissionsMap ->
            Permissions.checkPermissions(permissionsMap) { openGallery(true) }
        }

    private val requestCoverCameraPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissionsMap ->
            Permissions.checkPermissions(permissionsMap) { openCamera(true) }
        }

    /**
     * Uses the gallery permissions, matching the check made before openPexels in
     * showGalleryOptions.
     */
    private val requestPexelsPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissionsMap ->
            Permissions.checkPermissions(permissionsMap) { openPexels() }
        }

    /**
     * Calls onFindNearbyLocationsClicked again, which now finds the permission and asks the view
     * model for the current place.
     */
    private val requestLocationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
            Permissions.checkPermissions(permissions) { onFindNearbyLocationsClicked() }
        }

    /**
     * Shared by gallery and camera launches. A result with a data URI is treated as a picked item,
     * and one without a URI falls back to the file at currentPhotoPath that openCamera prepared.
     */
    private val addMediaActivityResult =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            ActivityResults.checkResult(result) { _, data ->
                val selectedMediaUri = data?.data
                if (selectedMediaUri != null) {
                    val mimeType = requireContext().contentResolver.getType(selectedMediaUri)
                    // Routing follows the resolver's MIME type. For example, video/mp4 starts with
                    // "video" and goes to compression, while image/jpeg goes to the cropper; a
                    // null type also goes to the cropper.
                    if (mimeType?.startsWith("video") == true)
                        getVideoFromSAF(selectedMediaUri)
                    else
                        getMediaFromSAF(selectedMediaUri)
                } else {
                    // If currentPhotoPath is null as well, the result is dropped and nothing
                    // changes.
                    currentPhotoPath?.let { addSelectedMediaFromFile(Uri.fromFile(File(it))) }
                }
            }
        }


    /**
     * Drives the progress dialog for the compression that getVideoFromSAF starts, and shows the
     * generic error dialog on failure.
     */
    private val videoCompressionListener = object : CompressionListener {
        override fun onStart(index: Int) {
            showCompressionProgressDialog()
        }

        override fun onSuccess(index: Int, size: Long, path: String?) {
            dismissCompressionDialog()
            // A null or empty path leaves the preview unchanged. Otherwise the path is parsed as a
            // URI and stored in whichever slot forCover selects.
            if (!path.isNullOrEmpty()) {
                val outputFile = Uri.parse(path)
                updateImagePreview(outputFile)
            }
        }

        override fun onProgress(index: Int, percent: Float) {
            // Progress arrives as a float percent; updateCompressionDialogProgress truncates it,
            // so 42.9 shows as 42.
            updateCompressionDialogProgress(percent)
        }

        override fun onCancelled(index: Int) {
            dismissCompressionDialog()
        }

        override fun onFailure(index: Int, failureMessage: String) {
            dismissCompressionDialog()
            // Uses context?.let, so a failure reported after the fragment has detached shows no
            // dialog instead of throwing.
            context?.let { ViewUtils.showErrorDialog(it, it.getString(R.string.oops_default_message)) }
        }
    }

    /**
     * Final step for images: the URI returned by CropPhotoActivity becomes the preview. A result
     * without a data URI changes nothing.
     */
    private val cropImageActivityResult =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            ActivityResults.checkResult(result) { _, data ->
                val croppedUri = data?.data
                if (croppedUri != null) {
                    updateImagePreview(croppedUri)
                }
            }
        }

    override fun onCreateViewEvent(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        TODO("Not yet implemented")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // Passes attachToParent false because the fragment container attaches the returned root
        // itself.
        binding = FragmentRaftComposerBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun setPresenterInstance(): BaseFragmentPresenter {
        TODO("Not yet implemented")
    }

    /**
     * Casts the host to MainActivity, so this fragment must be hosted there or the cast throws
     * ClassCastException.
     */
    private fun observeLoadingState() {
        viewModel.loadingState.observe(viewLifecycleOwner) {
            when (it) {
                is LoadingState.Loading -> (requireActivity() as MainActivity).showBaseLoading()
                is LoadingState.OnIdle -> {
                    (requireActivity() as MainActivity).hideBaseLoading()
                }
            }
        }
    }

    private fun observeCreateChannelState() {
        // launchWhenStarted suspends collection while the view is below STARTED and cancels it
        // once the view lifecycle is destroyed.
        this.viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            viewModel.raftComposerStatesAsFlow.collect { state ->
                handleComposerState(state)
            }
        }
    }

    /**
     * Maps each RaftComposerState to one UI handler. OnIdle and any state not listed here are
     * ignored.
     */
    internal fun handleComposerState(state: RaftComposerState) {
        when (state) {
            is RaftComposerState.OnIdle -> {}
            is RaftComposerState.OnTooltipReceived -> onTooltipReceived(state.tooltip)
            is RaftComposerState.OnTooltipViewed -> onTooltipViewed()
            is RaftComposerState.OnLocationsReceived -> onLocationsReceived(state.locations)
            is RaftComposerState.OnSearchLocationReceived -> onSearchLocationsReceived(state.locations)
            is RaftComposerState.OnPlaceLikelihoodReceived -> onCurrentPlaceLikelihoodReceived(state.locations)
            is RaftComposerState.OnUploadImageSuccess -> onUploadImageSuccess()
            is RaftComposerState.OnUploadImageFailed -> onUploadImageFailed()
            else -> {}
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // savedInstanceState is null on first creation, so currentPhotoPath keeps its initial
        // null. On recreation it is restored before anything else, so a camera result delivered
        // afterwards can still find its file.
        if (savedInstanceState != null) {
            currentPhotoPath = savedInstanceState.getString(PHOTO_PATH)
        }

        observeCreateChannelState()
        observeLoadingState()
        viewModel.fetchTooltip(profile)
        setupUi()
        trackPageViewed()
    }

    override fun getPageName(): String {
        return "Raft Composer"
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Persists the pending camera file path under PHOTO_PATH, so addMediaActivityResult can
        // still read it if the fragment is recreated while the camera is open.
        outState.putString(PHOTO_PATH, currentPhotoPath)
    }

    /**
     * Only hides the card. The viewed event is posted separately in onTooltipButtonClicked.
     */
    private fun onTooltipViewed() {
        binding.tooltip.root.visibility = View.GONE
    }

    private fun onTooltipReceived(tooltip: Tooltip) {
        binding.tooltip.apply {
            root.visibility = View.VISIBLE
            tooltipTitle.text = tooltip.title
            tooltipDescription.text = tooltip.text
        }
    }

    /**
     * The button is enabled only when the name and tagline are non-empty, an icon has replaced the
     * placeholder, and a topic is set. Every text change, icon update and topic change reruns this
     * check. For example, with name and tagline filled but no icon, placeholderLayout stays
     * visible and the button stays disabled.
     */
    fun checkNextAvailability() {
        if (binding.raftName.text!!.isNotEmpty() && binding.taglineName.text.isNotEmpty() &&
            binding.placeholderLayout.visibility != View.VISIBLE && viewModel.topic != null
        ) {
            binding.createRaftNext.isEnabled = true
            // When enabled, the primary colour is applied over the rounded background with white
            // text. When disabled, it uses the plain grey background and light grey text.
            ThemeUtils.setTextBackgroundColor(
                binding.createRaftNext,
                ContextCompat.getDrawable(requireContext(), R.drawable.rounded_light_grey_15_background),
                ColorHelper.primaryColor
            )
            binding.createRaftNext.setTextColor(ContextCompat.getColor(requireContext(), R.color.white))
        } else {
            binding.createRaftNext.isEnabled = false
            binding.createRaftNext.setBackgroundResource(R.drawable.rounded_light_grey_15_background)
            binding.createRaftNext.setTextColor(ContextCompat.getColor(requireContext(), R.color.light_grey))
        }
    }

    /**
     * Loads the icon and hides the placeholder, which is the view-visibility condition that
     * checkNextAvailability tests.
     */
    private fun updateImageThumbnail(imageUri: Uri) {
        Glide.with(requireContext())
            .load(imageUri)
            .into(binding.raftImage)
        binding.placeholderLayout.visibility = View.GONE
        binding.iconOptions.root.visibility = View.VISIBLE

        // While no cover is chosen, the cover area shows a copy of the icon blurred with radius
        // 100. A cover that is already set is never overwritten by a later icon change.
        if (viewModel.coverMediaUri == null) {
            Glide.with(requireContext())
                .load(imageUri).apply(
                RequestOptions.bitmapTransform(
                    BlurTransformation(
                        100
                    )
                )
            )
                .into(binding.coverImage)
        }

        checkNextAvailability()
    }

    /**
     * Does not rerun checkNextAvailability, because the cover is not among that method's
     * conditions.
     */
    private fun updateCoverThumbnail(imageUri: Uri) {
        Glide.with(requireContext())
            .load(imageUri)
            .into(binding.coverImage)
        binding.uploadCoverImage.visibility = View.GONE
        binding.coverOptions.root.visibility = View.VISIBLE
    }

    private fun updateTopic(topic: Topic?) {
        // A null topic leaves the current selection and the button state unchanged.
        if (topic != null) {
            viewModel.topic = topic
            binding.topicPlaceholder.visibility = View.GONE
            binding.topicIcon.text = topic.iconEmoji
            binding.topicTitle.text = topic.name
            checkNextAvailability()
        }
    }

    private fun onSearchLocationsReceived(locations: List<AutocompletePrediction>) {
        locationsBottomSheetFragment?.setPlacesResult(locations)
    }

    /**
     * If no sheet exists, or the existing one is not attached, a new sheet is built with these
     * locations and shown. Otherwise, viewModel.locationsPage equal to 2 replaces the list and any
     * other value appends; for example, page 3 adds to what is already listed.
     */
    private fun onLocationsReceived(locations: List<CommunityLocation>) {
        if (locationsBottomSheetFragment == null || !(locationsBottomSheetFragment?.isAdded
                ?: false)
        ) {
            initLocationsDialog(locations)
            locationsBottomSheetFragment?.show(parentFragmentManager, locationsBottomSheetFragment?.tag)
        } else {
            if (viewModel.locationsPage == 2) locationsBottomSheetFragment?.setLocations(locations)
            else locationsBottomSheetFragment?.addLocations(locations)
        }
    }

    /**
     * Builds the sheet and wires its callbacks back into this fragment. Searches, paging,
     * selection and the current-location button all call into the view model, whose replies return
     * through handleComposerState.
     */
    private fun initLocationsDialog(
        locations: List<CommunityLocation>,
    ) {
        locationsBottomSheetFragment = LocationBottomSheetFragment(locations, null)
        locationsBottomSheetFragment?.searchPlacesCallback = { onSearchPlaces(it) }
        locationsBottomSheetFragment?.loadMoreSuggestedLocationsCallback = { onLoadMoreLocations() }
        locationsBottomSheetFragment?.raftLocationSelectedCallback = { onLocationSelected(it) }
        locationsBottomSheetFragment?.currentLocationSelectedCallback = { onFindNearbyLocationsClicked() }
    }

    private fun onCurrentPlaceLikelihoodReceived(places: List<PlaceLikelihood>) {
        locationsBottomSheetFragment?.setNearbyPlaces(places)
    }

    /**
     * Without location permission this method requests it. The launcher calls it again after a
     * grant, so the current place is fetched on that second pass.
     */
    internal fun onFindNearbyLocationsClicked() {
        if (Permissions.hasLocationPermission(requireContext())) {
            viewModel.getCurrentPlace(requireContext())
        } else {
            requestLocationPermissionLauncher.launch(Permissions.locationPermissions)
        }
    }

    /**
     * The chosen location is kept on the view model, where onUploadImageSuccess later reads its
     * googlePlaceId.
     */
    private fun onLocationSelected(location: CommunityLocation) {
        viewModel.resetLocationsPagination()
        viewModel.location = location
        updateLocation(location.name)
    }

    private fun onLoadMoreLocations() {
        viewModel.getSuggestedLocations()
    }

    private fun onSearchPlaces(query: String) {
        viewModel.findPlaces(requireContext(), query)
    }

    private fun updateLocation(name: String?) {
        val locationIcon =
            ContextCompat.getDrawable(requireContext(), R.drawable.ic_locationpin_solid)
        // Color.parseColor throws IllegalArgumentException if ColorHelper.backgroundColor is not a
        // colour string it accepts, such as "#RRGGBB".
        locationIcon?.setTint(Color.parseColor(ColorHelper.backgroundColor))
        binding.locationIcon.setImageDrawable(locationIcon)
        binding.locationTitle.text = name
    }

    /**
     * The expanded flag lives on the activity-scoped view model. The toggle in setupUi flips the
     * stored value rather than reading the view's visibility.
     */
    private fun toggleGeneralSettings(expandView: Boolean) {
        viewModel.expandedSettings = expandView
        if (expandView) {
            binding.generalSettingsToggle.setImageResource(R.drawable.ic_remove_solid)
            binding.generalSettingsExpanded.visibility = View.VISIBLE
        } else {
            binding.generalSettingsToggle.setImageResource(R.drawable.ic_add_solid)
            binding.generalSettingsExpanded.visibility = View.GONE
        }
    }

    /**
     * Posts the tooltip's pk on the bus and hides the card at once, without waiting for any reply.
     */
    private fun onTooltipButtonClicked() {
        BusProvider.getInstance().post(MarkTooltipViewedEvent(TooltipData.RAFT_COMPOSER.pk))
        onTooltipViewed()
    }

    /**
     * showVideoOption also acts as the cover/icon switch. true allows video and uses the cover
     * permission launchers, while false restricts picking to images and uses the icon launchers.
     * The second-to-last action removes the cover and is offered only when showRemoveOption is
     * true.
     */
    private fun showGalleryOptions(showVideoOption: Boolean = true, showRemoveOption: Boolean = false) {
        val bottomSheetDialog =
            AddMediaBottomSheetFragment(
                {
                    if (Permissions.hasGalleryPermissions(requireContext()))
                        openGallery(showVideoOption)
                    else {
                        if (showVideoOption)
                            requestCoverGalleryPermissionLauncher.launch(Permissions.galleryPermissions)
                        else
                            requestIconGalleryPermissionLauncher.launch(Permissions.galleryPermissions)
                    }
                },
                {
                    if (Permissions.hasCameraPermission(requireContext()))
                        openCamera(showVideoOption)
                    else {
                        if (showVideoOption)
                            requestCoverCameraPermissionLauncher.launch(Permissions.cameraPermissions)
                        else
                            requestIconCameraPermissionLauncher.launch(Permissions.cameraPermissions)
                    }
                },
                {
                    if(Permissions.hasGalleryPermissions(requireContext())) {
                        openPexels()
                    } else {
                        requestPexelsPermissionLauncher.launch(Permissions.galleryPermissions)
                    }
                },
                {}, {

                    // Clears the cover and restores the same blurred icon background that
                    // updateImageThumbnail shows when no cover is set. With no icon, the area is
                    // filled grey.
                    viewModel.coverMediaUri = null
                    binding.coverOptions.root.visibility = View.GONE
                    binding.uploadCoverImage.visibility = View.VISIBLE
                    if (viewModel.mediaUri != null) {
                        Glide.with(requireContext())
                            .load(viewModel.mediaUri)
                            .apply(RequestOptions.bitmapTransform(BlurTransformation(100)))
                            .into(binding.coverImage)
                    } else binding.coverImage.setImageResource(R.color.lighter_grey)

                }, isPexelsVisible = false, isRemoveMediaVisible = showRemoveOption, isVideoAllowed = showVideoOption
            )
        bottomSheetDialog.show(childFragmentManager, bottomSheetDialog.tag)
    }

    internal fun openPexels() {
        // A URI picked here goes through addSelectedMediaFromFile, so it is cropped like a gallery
        // image.
        PexelsBottomSheetFragment { uri ->
            addSelectedMediaFromFile(uri)
        }.also {
            it.show(childFragmentManager, it.tag)
        }
    }

    /**
     * Creates the target file first and stores its path in currentPhotoPath before launching, so
     * the result handler can find it. A missing file or an IOException shows the generic error
     * dialog and nothing is launched.
     */
    internal fun openCamera(showVideoOption: Boolean = true) {
        try {
            val photoFile = ImagePicker.createImageFile(requireContext())
            return if (!photoFile.exists()) {
                val errorMsg = getString(R.string.oops_default_message)
                ViewUtils.showErrorDialog(requireContext(), errorMsg)
            } else {
                // Cover capture, where showVideoOption is true, gets the photo-or-video intent;
                // icon capture gets a photo-only intent.
                val cameraIntent: Intent = if (showVideoOption)
                    ImagePicker.createTakePhotoOrVideoIntent(requireContext(), photoFile)
                else
                    ImagePicker.createTakePhotoIntent(requireContext(), photoFile)

                currentPhotoPath = photoFile.absolutePath
                addMediaActivityResult.launch(cameraIntent)
            }
        } catch (e: IOException) {
            e.printStackTrace()
            ViewUtils.showErrorDialog(requireContext(), getString(R.string.oops_default_message))
        }
    }

    /**
     * A null URI is ignored. Any other URI is sent to CropPhotoActivity, and the result lands in
     * cropImageActivityResult.
     */
    internal fun addSelectedMediaFromFile(selectedMediaUri: Uri?) {
        if (selectedMediaUri != null) {
            val cropIntent = getCropIntent(selectedMediaUri)
            cropImageActivityResult.launch(cropIntent)
        }
    }

    /**
     * Single sink for finished media. forCover decides whether the URI, stored as a string,
     * becomes the cover or the icon, so it must still hold the value set when the picker was
     * opened.
     */
    internal fun updateImagePreview(uri: Uri) {
        if (viewModel.forCover) {
            viewModel.coverMediaUri = uri.toString()
            updateCoverThumbnail(uri)
        } else {
            viewModel.mediaUri = uri.toString()
            updateImageThumbnail(uri)
        }
    }

    /**
     * Opens the selected media through the Storage Access Framework
     * and passes the resulting file on to the cropper.
     */
    internal fun getMediaFromSAF(selectedMediaUri: Uri?) {
        // The task completes asynchronously. On success the copied file goes through
        // copyFileAndAddSelected to the cropper; on failure the error dialog appears only if the
        // fragment still has a context.
        val contentResolver = requireActivity().contentResolver
        val task =
            safHelper.openFileUsingStorageAccessFramework(contentResolver, selectedMediaUri!!)
        task.addOnSuccessListener { nameAndContent ->
            copyFileAndAddSelected(nameAndContent)
        }
        task.addOnFailureListener { context?.let { c -> ViewUtils.showErrorDialog(c, c.getString(R.string.oops_default_message)) } }
    }

    /**
     * A pair without a file shows an alert with a single OK button instead of opening the cropper.
     */
    private fun copyFileAndAddSelected(nameAndContent: Pair<String, File>) {
        nameAndContent.second?.let { file ->
            addSelectedMediaFromFile(Uri.fromFile(file))
        } ?: run {
            val alertDialog = ViewUtils.makeAlertDialog(
                requireContext(), R.string.oops_title,
                R.string.oops_default_message, R.string.ok
            ) { dialog, _ ->
                dialog.dismiss()
            }
            alertDialog.show()
        }
    }

    /**
     * Copies the picked video to a local file and then compresses it. videoCompressionListener
     * reports progress, and the callback lambda sends the resulting URI to updateImagePreview
     * without cropping.
     */
    internal fun getVideoFromSAF(selectedMediaUri: Uri?) {
        val contentResolver = requireActivity().contentResolver
        val task =
            safHelper.openFileUsingStorageAccessFramework(contentResolver, selectedMediaUri!!)
        task.addOnSuccessListener { nameAndContent ->
            val file = nameAndContent.second
                ?: return@addOnSuccessListener ViewUtils.showErrorDialog(requireContext(), getString(R.string.oops_default_message))
            FileUtils.performVideoCompression(
                requireContext(),
                Uri.fromFile(file),
                videoCompressionListener
            ) { videoUri ->
                updateImagePreview(videoUri)
            }
        }
        task.addOnFailureListener { context?.let { c -> ViewUtils.showErrorDialog(c, c.getString(R.string.oops_default_message)) } }
    }

    private fun showCompressionProgressDialog() {
        // A new dialog is created for each compression run when onStart fires.
        compressionDialog = ViewUtils.getCompressionProgressDialog(requireContext())
        compressionDialog?.show()
    }

    private fun updateCompressionDialogProgress(percent: Float) {
        updateCompressionProgress(compressionDialog, percent.toInt())
    }

    private fun dismissCompressionDialog() {
        compressionDialog?.dismiss()
    }

    /**
     * Casting to Parcelable? selects the Parcelable overload of putExtra, so the Uri travels as a
     * Parcelable extra. The crop_mode string follows forCover: the 16:9 mode for covers and square
     * for icons.
     */
    private fun getCropIntent(imageUri: Uri): Intent {
        val intent = Intent(requireActivity(), CropPhotoActivity::class.java)
        intent.putExtra("media_uri", imageUri as Parcelable?)
        if (viewModel.forCover)
            intent.putExtra("crop_mode", "16:9 image ratio")
        else
            intent.putExtra("crop_mode", "square ratio")
        return intent
    }

    internal fun openGallery(showVideoOption: Boolean = true) {
        val galleryIntent = Intent(Intent.ACTION_GET_CONTENT)
        galleryIntent.type = "*/*"
        galleryIntent.addCategory(Intent.CATEGORY_OPENABLE)

        if (showVideoOption)
            galleryIntent.putExtra(Intent.EXTRA_MIME_TYPES, ImagePicker.SUPPORTED_MEDIA_TYPES)
        else
            galleryIntent.putExtra(Intent.EXTRA_MIME_TYPES, arrayOf(
                "image/png",
                "image/jpg",
                "image/jpeg",
                "image/gif"))

        addMediaActivityResult.launch(galleryIntent)
    }

    /**
     * Picks one of three bundles for the same navigation action. A non-empty roomId wins and sends
     * room data, with raft_pk -1 when raftPk is null. Otherwise a non-null raftPk sends the raft,
     * its name, and the profile and community when present. Otherwise only the CreateRaftBody is
     * sent. For example, roomId null with raftPk 7 takes the second branch.
     */
    fun navigateToInvitePeopleFragment(
        raftPk: Int?,
        raftName: String?,
        roomId: String?,
        roomName: String?,
        isInvite: Boolean,
        communityPk: Int?,
        profile: Profile?,
        body: CreateRaftBody?,
        fromNav: Boolean,
        raft: Raft?,
    ) {
        if (!TextUtils.isEmpty(roomId)) {
            val bundle = Bundle()
            bundle.putInt("raft_pk", raftPk ?: -1)
            bundle.putString("room_id", roomId)
            bundle.putString("room_name", roomName)
            bundle.putBoolean("is_invite", isInvite)
            bundle.putBoolean("from_navigation", fromNav)
            findNavController().navigate(R.id.action_raftComposerFragment_to_invitePeopleFragment, bundle)
        } else if (raftPk != null) {
            val bundle = Bundle()
            if (profile != null) {
                bundle.putSerializable("profile", profile)
            }
            bundle.putInt("raft_pk", raftPk)
            bundle.putString("raft_name", raftName)
            if (communityPk != null) {
                bundle.putInt("community", communityPk)
            }
            bundle.putBoolean("is_invite", isInvite)
            bundle.putSerializable("raft", raft)
            findNavController().navigate(R.id.action_raftComposerFragment_to_invitePeopleFragment, bundle)
        } else {
            val bundle = Bundle()
            bundle.putSerializable("create_raft_body", body)
            findNavController().navigate(R.id.action_raftComposerFragment_to_invitePeopleFragment, bundle)
        }
    }

    /**
     * Both overloads open the topic sheet with the current topic preselected and pass any topic
     * returned through updateTopic.
     */
    fun navigateToRaftTopicsFragment(raft: Raft) {
        val bottomSheetDialog = RaftTopicsBottomSheetDialogFragment(selectedTopicId = raft.topicId) {
            updateTopic(it)
        }
        bottomSheetDialog.show(parentFragmentManager, bottomSheetDialog.tag)
    }

    fun navigateToRaftTopicsFragment(topicPk: Int?) {
        val bottomSheetDialog = RaftTopicsBottomSheetDialogFragment(selectedTopicId = topicPk) {
            updateTopic(it)
        }
        bottomSheetDialog.show(parentFragmentManager, bottomSheetDialog.tag)
    }


    /**
     * Sets the icon, title and description for the three membership types. Any other value leaves
     * the previous display unchanged.
     */
    private fun updatePrivacy(raftPrivacy: RaftPrivacy) {
        when (raftPrivacy.membership) {
            Raft.MembershipType.OPEN -> {
                binding.privacyIcon.setImageResource(R.drawable.ic_public_solid_16dp)
                binding.privacyTypeTitle.text = requireContext().getString(R.string.create_channel_public)
                binding.privacyDescription.text = requireContext().getString(R.string.privacy_public_description)
            }
            Raft.MembershipType.BY_REQUEST -> {
                binding.privacyIcon.setImageResource(R.drawable.ic_private_group_solid)
                binding.privacyTypeTitle.text = requireContext().getString(R.string.create_channel_private)
                binding.privacyDescription.text = requireContext().getString(R.string.privacy_private_description)
            }
            Raft.MembershipType.INVITE_ONLY -> {
                binding.privacyIcon.setImageResource(R.drawable.ic_privacy_secret_solid)
                binding.privacyTypeTitle.text = requireContext().getString(R.string.secret)
                binding.privacyDescription.text = requireContext().getString(R.string.privacy_secret_description)
            }
            else -> {}
        }
    }


    /**
     * The sheet receives the profile's pro flag, the active community's private and secret
     * restrictions, and the current privacy. A chosen privacy is stored on the view model before
     * the display is updated, and the second callback forwards a contact request with the active
     * community's pk.
     */
    private fun showPrivacyOptions() {
        val profile = sharedPreferences.ownProfile
        val bottomSheetDialogFragment = RaftPrivacyBottomSheetFragment(
            { updatePrivacy(it.also { viewModel.raftPrivacy = it }) },
            { viewModel.contact(profile.activeCommunity.pk, it) },
            profile.isPro,
            profile.activeCommunity.isRestrictPrivateRafts,
            profile.activeCommunity.isRestrictSecretRafts,
            viewModel.raftPrivacy
        )
        bottomSheetDialogFragment.show(childFragmentManager, bottomSheetDialogFragment.tag)
    }

    private fun getImageFromMemory(): MultipartBody.Part? {
        if (viewModel.mediaUri != null) {
            val file = ImageUtils.resizeAndCompressImage(requireContext(), Uri.parse(viewModel.mediaUri))
            val requestBody = file!!.asRequestBody("image/*".toMediaTypeOrNull())
            return MultipartBody.Part.createFormData("image", file.name, requestBody)
        }
        return null
    }

    /**
     * Same conversion for the cover URI. Returns null when no cover has been set.
     */
    private fun getCoverFromMemory(): MultipartBody.Part? {
        if (viewModel.coverMediaUri != null) {
            val file = ImageUtils.resizeAndCompressImage(
                requireContext(),
                Uri.parse(viewModel.coverMediaUri)
            )
            val requestBody = file!!.asRequestBody("image/*".toMediaTypeOrNull())
            return MultipartBody.Part.createFormData("image", file.name, requestBody)
        }
        return null
    }

    /**
     * Handles OnUploadImageSuccess. It reads the current form text together with the view model's
     * topic, category, privacy, imagePk and coverPk into a CreateRaftBody, then posts
     * StartInvitePeopleEvent. googlePlaceId is null when no location was chosen.
     */
    private fun onUploadImageSuccess() {
        val body = CreateRaftBody(
            binding.raftDescription.text.toString(),
            binding.raftRules.text.toString(),
            viewModel.topicPk,
            binding.raftWelcome.text.toString(),
            viewModel.categoryPk,
            viewModel.raftPrivacy.membership,
            viewModel.raftPrivacy.membersVisibleNonMembers,
            viewModel.imagePk,
            viewModel.coverPk,
            viewModel.raftPrivacy.isVisibleSearchAndExplore,
            binding.taglineName.text.toString(),
            binding.raftName.text.toString(), viewModel.categoryPk,
            viewModel.raftPrivacy.messagesVisibleNonMembers,
            viewModel.raftPrivacy.postsVisibleNonMembers,
            viewModel.location?.location?.googlePlaceId
        )
        BusProvider.getInstance().post(StartInvitePeopleEvent(body))
    }

    private fun onUploadImageFailed() {
        ViewUtils.showErrorDialog(requireContext(), requireContext().getString(R.string.oops_default_message))
    }

    /**
     * Wires every control on the screen. Each text watcher shows a remaining-character counter and
     * reruns checkNextAvailability.
     */
    private fun setupUi() {
        binding.close.setOnClickListener {
            requireActivity().onBackPressed()
        }

        // Both images are converted on the main thread inside the click listener before upload.
        // The outcome returns through handleComposerState as an upload success or failure state.
        binding.createRaftNext.setOnClickListener {
            viewModel.uploadImages(getImageFromMemory(), getCoverFromMemory())
        }

        binding.tooltip.tooltipButton.setOnClickListener { onTooltipButtonClicked() }

        // Every media entry point sets forCover before opening the options, because
        // updateImagePreview and getCropIntent read it later. The cover entry points allow video;
        // only coverOptions offers removal.
        binding.uploadCoverImage.setOnClickListener {
            viewModel.forCover = true
            showGalleryOptions()
        }
        binding.coverOptions.root.setOnClickListener {
            viewModel.forCover = true
            showGalleryOptions(showRemoveOption = true)
        }
        // Icon entry points pass showVideoOption = false, which limits both the picker and the
        // camera to images.
        binding.placeholderLayout.setOnClickListener {
            viewModel.forCover = false
            showGalleryOptions(showVideoOption = false)
        }

        binding.iconOptions.root.setOnClickListener {
            viewModel.forCover = false
            showGalleryOptions(showVideoOption = false)
        }

        ThemeUtils.setTextInputColor(binding.raftNameTextInput, ColorHelper.primaryColor)
        ThemeUtils.resetEditTextCursorColor(requireContext(), binding.raftName)

        ThemeUtils.setTextInputColor(binding.raftTaglineTextInput, ColorHelper.primaryColor)
        ThemeUtils.resetEditTextCursorColor(requireContext(), binding.taglineName)

        binding.raftName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {}

            // The counter shows the limit minus the current length; for example, 12 typed
            // characters against a limit L shows L − 12. It is hidden while the field is empty.
            override fun afterTextChanged(editable: Editable) {
                val text = editable.toString()
                binding.raftNameCount.visibility =
                    if (!TextUtils.isEmpty(text)) View.VISIBLE else View.GONE
                binding.raftNameCount.text = (RAFT_NAME_MAX_LENGTH - text.length).toString()
                checkNextAvailability()
            }
        })

        binding.taglineName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(editable: Editable) {
                val text = editable.toString()
                binding.raftTaglineCount.visibility =
                    if (!TextUtils.isEmpty(text)) View.VISIBLE else View.GONE
                binding.raftTaglineCount.text = (RAFT_TAGLINE_MAX_LENGTH - text.length).toString()
                checkNextAvailability()
            }
        })

        binding.privacyContainer.setOnClickListener {
            showPrivacyOptions()
        }

        // The topic picker is opened through a bus event that carries the current topic pk, or
        // null when none is set, rather than by calling navigateToRaftTopicsFragment directly.
        binding.topicContainer.setOnClickListener {
            bus.post(OpenRaftTopicAndCategoryEvent(viewModel.topic?.pk))
        }

        // Only requests suggested locations. The sheet itself opens once OnLocationsReceived
        // reaches onLocationsReceived.
        binding.locationContainer.setOnClickListener {
            viewModel.getSuggestedLocations()
        }

        binding.generalSettingsToggle.setOnClickListener {
            toggleGeneralSettings(!viewModel.expandedSettings)
        }

        // This optional field still reruns checkNextAvailability, even though only the name and
        // tagline are among that method's text conditions.
        binding.raftDescription.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(editable: Editable) {
                val text = editable.toString()
                binding.raftDescriptionCount.visibility =
                    if (!TextUtils.isEmpty(text)) View.VISIBLE else View.GONE
                binding.raftDescriptionCount.text = (RAFT_DESCRIPTION_MAX_LENGTH - text.length).toString()
                checkNextAvailability()
            }
        })

        binding.raftWelcome.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(editable: Editable) {
                val text = editable.toString()
                binding.raftWelcomeCount.visibility =
                    if (!TextUtils.isEmpty(text)) View.VISIBLE else View.GONE
                binding.raftWelcomeCount.text = (RAFT_WELCOME_MESSAGE_MAX_LENGTH - text.length).toString()
                checkNextAvailability()
            }
        })

        binding.raftRules.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(editable: Editable) {
                val text = editable.toString()
                binding.raftRulesCount.visibility =
                    if (!TextUtils.isEmpty(text)) View.VISIBLE else View.GONE
                binding.raftRulesCount.text = (RAFT_RULES_MAX_LENGTH - text.length).toString()
                checkNextAvailability()
            }
        })
    }

    /**
     * PHOTO_PATH is the bundle key that onSaveInstanceState writes and onViewCreated reads for
     * currentPhotoPath.
     */
    companion object {
        private const val PHOTO_PATH = "photo_path"
    }
}
