/*
 * Base screen for creating, editing or deleting a list item. It reads an optional content list and
 * existing item from the launching intent, then routes each ListItemComposerState passed to
 * handleComposerState to overridable hooks, which end the screen by calling setResult with the
 * item under "list_item". Media comes from the gallery, camera or Pexels sheet, gated by
 * permission launchers. Images go through CropPhotoActivity to addCroppedMediaToPost, while videos
 * are copied through SAFHelper and compressed before being stored on the view model.
 * currentPhotoPath is shared between openCamera and the media result callback, and it is kept
 * across recreation through the saved instance state.
 */
package com.dorralia.raftr.composer

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.widget.EditText
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import androidx.core.net.toUri
import androidx.core.util.Pair
import com.abedelazizshe.lightcompressorlibrary.CompressionListener
import com.google.android.libraries.places.api.model.AutocompletePrediction
import com.google.android.libraries.places.api.model.PlaceLikelihood
import com.dorralia.raftr.R
import com.dorralia.raftr.activities.CropPhotoActivity
import com.dorralia.raftr.api.entities.CommunityLocation
import com.dorralia.raftr.api.entities.ContentList
import com.dorralia.raftr.api.entities.ListItem
import com.dorralia.raftr.api.entities.Location
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.profile.SocialMediaHandles
import com.dorralia.raftr.base.BaseActivityKt
import com.dorralia.raftr.base.BasePresenter
import com.dorralia.raftr.common.AfterTextWatcher
import com.dorralia.raftr.common.activityResults.ActivityResults
import com.dorralia.raftr.common.permissions.Permissions
import com.dorralia.raftr.composer.list.ListItemComposerState
import com.dorralia.raftr.composer.list.ListItemComposerViewModel
import com.dorralia.raftr.databinding.ViewAddSocialLinksBinding
import com.dorralia.raftr.pexels.PexelsBottomSheetFragment
import com.dorralia.raftr.utils.FileUtils
import com.dorralia.raftr.utils.ImagePicker
import com.dorralia.raftr.utils.SAFHelper
import com.dorralia.raftr.utils.ViewUtils
import com.dorralia.raftr.utils.updateCompressionProgress
import com.dorralia.raftr.views.AddMediaBottomSheetFragment
import com.dorralia.raftr.views.LocationBottomSheetFragment
import java.io.File
import java.io.IOException
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Subclasses supply the loading UI, form binding, validation, preview and loading observation
 * through the abstract members; the open hooks default to doing nothing or to finishing with a
 * result.
 */
abstract class ListItemComposerActivity : BaseActivityKt() {

    /**
     * Resolved through Koin; it holds the content list, the current item and the chosen media URI
     * and flags that the hooks below read and write.
     */
    override val viewModel: ListItemComposerViewModel by viewModel()

    /**
     * Replaced by a new dialog each time compression starts, and dismissed on success, cancel or
     * failure, but the reference is not cleared afterwards.
     */
    private var compressionDialog: Dialog? = null

    protected fun onCloseClicked() {
        // Cancelling returns no data intent, so callers receive RESULT_CANCELED with null data.
        setResult(RESULT_CANCELED)
        finish()
    }

    protected abstract fun showLoading()

    protected abstract fun hideLoading()

    protected open fun onGetProfileSuccess() {}

    protected open fun onGetUsersSuccess(users: List<Profile>) {}

    protected open fun onGetUsersNextPageSuccess(users: List<Profile>) {}

    protected open fun fetchInitialUsers() {}

    private fun onError(title: String, message: String?) {
        // Loading is hidden first so the progress UI does not stay up behind the alert; the
        // alert's only button just dismisses it.
        hideLoading()
        ViewUtils.makeAlertDialog(
            this,
            title,
            message,
            R.string.ok,
            { dialog, _ -> dialog.dismiss() },
            null,
            null,
            true,
        ).show()
    }

    protected open fun onLocationCreated(location: Location) {}

    /**
     * Returns the created item under the same "list_item" key used as input, with code
     * RESULT_ADD_OR_UPDATE (1), which differs from RESULT_OK (-1), so callers must compare against
     * this constant.
     */
    protected open fun onCreateListItemSuccess(item: ListItem) {
        val intent = Intent()
        intent.putExtra("list_item", item)
        setResult(RESULT_ADD_OR_UPDATE, intent)
        finish()
    }

    /**
     * Uses the same result code as creation, so the caller cannot tell an edit from an add by the
     * code alone.
     */
    protected open fun onEditListItemSuccess(item: ListItem) {
        val intent = Intent()
        intent.putExtra("list_item", item)
        setResult(RESULT_ADD_OR_UPDATE, intent)
        finish()
    }

    protected open fun onGetListItemSuccess(item: ListItem) {
        // The form is filled before validation runs, so the validator sees the loaded values
        // rather than empty fields.
        setListItemContentForEdit(item)
        validateItem()
    }

    protected open fun onDeleteListItemSuccess() {
        val intent = Intent()
        // The returned item is viewModel.currentItem, the one set from the intent in
        // checkEditItem, not data from the delete response.
        intent.putExtra("list_item", viewModel.currentItem)
        setResult(RESULT_DELETE, intent)
        finish()
    }

    companion object {
        /**
         * Intent extra key for the ContentList the item belongs to; it must hold a Serializable
         * ContentList or the cast in checkEditItem throws.
         */
        const val CONTENT_LIST = "content_list"
        /**
         * Result codes start at 1, past RESULT_CANCELED (0), so they never collide with a plain
         * cancel.
         */
        const val RESULT_ADD_OR_UPDATE = 1
        const val RESULT_DELETE = 2
        /**
         * Bundle key under which currentPhotoPath survives recreation.
         */
        private const val PHOTO_PATH = "photo_path"
    }

    protected abstract fun setListItemContentForEdit(item: ListItem)

    protected abstract fun validateItem()

    protected abstract fun updateImagePreview()

    protected abstract fun validateAddMoreFields()

    protected abstract fun observeLoadingState()

    /**
     * The content list is set before the current item, so it is already present when getListItem
     * runs. With "list_item" present, the screen is in edit mode and reloads the item, which later
     * lands in onGetListItemSuccess. Otherwise it is in create mode and only fetchInitialUsers
     * runs.
     */
    protected open fun checkEditItem() {
        if (intent.hasExtra(CONTENT_LIST)) {
            viewModel.setContentList(intent.getSerializableExtra(CONTENT_LIST) as ContentList)
        }
        if (intent.hasExtra("list_item")) {
            val item = intent.getSerializableExtra("list_item") as ListItem
            viewModel.setCurrentItem(item)
            viewModel.getListItem()
        } else {
            fetchInitialUsers()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The camera writes into the file at currentPhotoPath while this activity may be
        // destroyed, so the path must outlive recreation for the result callback to find the
        // capture.
        outState.putString(PHOTO_PATH, currentPhotoPath)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restored only on recreation; on a fresh start currentPhotoPath keeps its initial value.
        if (savedInstanceState != null) {
            currentPhotoPath = savedInstanceState.getString(PHOTO_PATH)
        }
    }

    /**
     * No presenter is used; all results flow through the view model states.
     */
    override fun getBasePresenter(): BasePresenter? = null

    /**
     * Each state is forwarded to exactly one hook; states not listed fall into the empty else
     * branch and are ignored.
     */
    fun handleComposerState(state: ListItemComposerState) {
        when (state) {
            is ListItemComposerState.OnSuggestedLocationsReceived -> {
                onSuggestedLocationsReceived(state.locations)
            }

            is ListItemComposerState.OnPredictionsReceived -> {
                onPredictionsReceived(state.locations)
            }

            is ListItemComposerState.OnNearbyLocationsReceived -> {
                onNearbyLocationsReceived(state.locations)
            }

            is ListItemComposerState.OnLocationCreated -> {
                onLocationCreated(state.location)
            }

            is ListItemComposerState.OnCreateListItemSuccess -> {
                onCreateListItemSuccess(state.item)
            }

            is ListItemComposerState.OnEditListItemSuccess -> {
                onEditListItemSuccess(state.item)
            }

            is ListItemComposerState.OnGetListItemSuccess -> {
                onGetListItemSuccess(state.item)
            }

            is ListItemComposerState.OnDeleteListItemSuccess -> {
                onDeleteListItemSuccess()
            }

            is ListItemComposerState.OnError -> {
                onError(state.title, state.message)
            }

            is ListItemComposerState.OnGetUsersSuccess -> {
                onGetUsersSuccess(state.users)
            }

            is ListItemComposerState.OnGetUsersNextPageSuccess -> {
                onGetUsersNextPageSuccess(state.users)
            }

            is ListItemComposerState.OnGetProfileSuccess -> {
                onGetProfileSuccess()
            }

            else -> {
            }
        }
    }

    // Locations
    protected val nameTextWatcher = AfterTextWatcher()
    /**
     * Created once with no locations and is reused, so later results update the same sheet instead
     * of opening new ones.
     */
    protected val locationsBottomSheetFragment = LocationBottomSheetFragment(emptyList(), null)

    /**
     * Runs during construction, before onCreate; the callbacks only reach viewModel when the sheet
     * invokes them, after the activity exists.
     */
    init {
        locationsBottomSheetFragment.apply {
            // Each search query from the sheet becomes a place lookup whose predictions arrive as
            // OnPredictionsReceived.
            searchPlacesCallback = {
                viewModel.findPlaces(this@ListItemComposerActivity, it)
            }
            currentLocationSelectedCallback = {
                onGetCurrentPlace()
            }
            callbackViewSuggestedLocations = {
                onLocationClicked()
            }
        }
    }

    private val safHelper = SAFHelper()

    /**
     * Registered in property initializers because registerForActivityResult must run before the
     * activity is started. If permission is denied, nothing happens and no message is shown.
     */
    protected val requestGalleryPermissionLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(
            RequestMultiplePermissions()
        ) { permissions ->
            Permissions.checkPermissions(permissions) {
                if (it) {
                    openGallery()
                }
            }
        }
    protected val requestCameraPermissionLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(
            RequestMultiplePermissions()
        ) { permissions ->
            Permissions.checkPermissions(permissions) {
                if (it) {
                    openCamera()
                }
            }
        }
    protected val requestPexelsPermissionLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(
            RequestMultiplePermissions()
        ) { permissions ->
            Permissions.checkPermissions(permissions) {
                if (it) {
                    openPexels()
                }
            }
        }

    /**
     * showVideoOption controls both whether the sheet offers video and which camera intent is
     * built. The GIF option is hidden, and its callback and the remove callback do nothing. Each
     * option either acts at once or requests permission first, and the matching launcher resumes
     * the action once it is granted.
     */
    protected open fun showGalleryOptions(showVideoOption: Boolean = true) {
        val dialog = AddMediaBottomSheetFragment(
            callbackAddLocalMedia = {
                if (Permissions.hasGalleryPermissions(this)) {
                    openGallery()
                } else {
                    requestGalleryPermissionLauncher.launch(Permissions.getGalleryPermissions())
                }
            },
            callbackTakePhoto = {
                if (Permissions.hasCameraPermission(this)) {
                    openCamera(showVideoOption)
                } else {
                    requestCameraPermissionLauncher.launch(Permissions.getCameraPermissions())
                }
            },
            callbackPexels = {
                if (Permissions.hasGalleryPermissions(this)) {
                    openPexels()
                } else {
                    requestPexelsPermissionLauncher.launch(Permissions.getGalleryPermissions())
                }
            },
            callbackSearchGif = { },
            callbackRemoveMedia = { },
            isGifVisible = false,
            isVideoAllowed = showVideoOption,
        )
        dialog.show(supportFragmentManager, dialog.tag)
    }

    private fun openPexels() {
        // Pexels picks are always sent to cropping; a null URI from the sheet is dropped in
        // addSelectedMediaFromFile.
        val pexelsDialog = PexelsBottomSheetFragment { mediaUri ->
            addSelectedMediaFromFile(mediaUri, shouldCropMedia = true)
        }
        pexelsDialog.show(supportFragmentManager, pexelsDialog.tag)
    }

    protected open fun openCamera(showVideoOption: Boolean = true) {
        try {
            // The target file is created before launching so the camera has a place to write; if
            // it does not exist, an error is shown and the camera never opens.
            val imageFile = ImagePicker.createImageFile(this)
            if (!imageFile.exists()) {
                ViewUtils.showErrorDialog(this, getString(R.string.oops_default_message))
                return
            }
            val intent = if (showVideoOption) {
                ImagePicker.createTakePhotoOrVideoIntent(this, imageFile)
            } else {
                ImagePicker.createTakePhotoIntent(this, imageFile)
            }
            // Stored before launch because the camera result carries no data, and
            // addMediaActivityResult locates the capture only through this path.
            currentPhotoPath = imageFile.absolutePath
            addMediaActivityResult.launch(intent!!)
        } catch (e: IOException) {
            e.printStackTrace()
            ViewUtils.showErrorDialog(this, getString(R.string.oops_default_message))
        }
    }

    /**
     * Null URIs are ignored. With cropping, the image returns through cropImageActivityResult,
     * which ends in addCroppedMediaToPost; without cropping it goes there directly.
     */
    private fun addSelectedMediaFromFile(selectedMediaUri: Uri?, shouldCropMedia: Boolean) {
        selectedMediaUri?.let {
            if (shouldCropMedia) {
                val cropIntent = getCropIntent(it)
                cropImageActivityResult.launch(cropIntent)
            } else {
                addCroppedMediaToPost(it)
            }
        }
    }

    /**
     * Copies the picked content URI into a local File asynchronously; the work continues only from
     * the task's success listener.
     */
    private fun getMediaFromSAF(selectedMediaUri: Uri, shouldCropMedia: Boolean) {
        val task = safHelper.openFileUsingStorageAccessFramework(
            contentResolver, selectedMediaUri
        )
        task.addOnSuccessListener { nameAndContent: Pair<out String?, out File?> ->
            copyFileAndAddSelected(nameAndContent, shouldCropMedia)
        }
    }

    private fun copyFileAndAddSelected(nameAndContent: Pair<out String?, out File?>, shouldCropMedia: Boolean) {
        // A result with no file shows a generic alert and stops; otherwise the local file URI
        // continues to cropping or direct use.
        if (nameAndContent.second == null) {
            ViewUtils.makeAlertDialog(
                this,
                R.string.oops_title,
                R.string.oops_default_message,
                R.string.ok,
                { dialog, _ -> dialog.dismiss() }
            ).show()
            return
        }
        addSelectedMediaFromFile(Uri.fromFile(nameAndContent.second), shouldCropMedia)
    }

    /**
     * Videos are first copied to a local file, then compressed, and only the compressed URI is
     * stored. The onSuccess lambda and videoCompressionListener.onSuccess both set the same media
     * state, so either path leaves the view model with a video that needs upload.
     */
    private fun getVideoFromSAF(selectedMediaUri: Uri) {
        val task = safHelper.openFileUsingStorageAccessFramework(
            contentResolver, selectedMediaUri
        )
        task.addOnSuccessListener { nameAndContent: Pair<out String?, out File?> ->
            val videoFilePath = nameAndContent.second
            if (videoFilePath == null) {
                ViewUtils.showErrorDialog(this, getString(R.string.oops_default_message))
                return@addOnSuccessListener
            }
            val inputUri = Uri.fromFile(videoFilePath)

            FileUtils.performVideoCompression(
                this,
                inputUri,
                videoCompressionListener,
                onSuccess = { compressedUri ->
                    viewModel.setMediaUri(compressedUri)
                    viewModel.setUploadNeeded(true)
                    viewModel.setImage(false)
                    updateImagePreview()
                }
            )
        }
    }

    private val videoCompressionListener = object : CompressionListener {
        override fun onStart(index: Int) {
            showCompressionProgressDialog()
        }

        override fun onSuccess(index: Int, size: Long, path: String?) {
            dismissCompressionDialog()
            // An empty or null output path leaves the previous media untouched; a valid one is
            // marked as a video that needs upload.
            if (!path.isNullOrEmpty()) {
                viewModel.setMediaUri(path.toUri())
                viewModel.setUploadNeeded(true)
                viewModel.setImage(false)
                updateImagePreview()
            }
        }

        override fun onProgress(index: Int, percent: Float) {
            // Percent is truncated, not rounded: 42.9 becomes 42.
            updateCompressionDialogProgress(percent)
        }

        override fun onCancelled(index: Int) {
            dismissCompressionDialog()
        }

        override fun onFailure(index: Int, failureMessage: String) {
            dismissCompressionDialog()
            ViewUtils.showErrorDialog(
                this@ListItemComposerActivity,
                getString(R.string.oops_default_message)
            )
        }
    }

    private fun showCompressionProgressDialog() {
        compressionDialog = ViewUtils.getCompressionProgressDialog(this)
        compressionDialog?.show()
    }

    private fun updateCompressionDialogProgress(percent: Float) {
        updateCompressionProgress(compressionDialog, percent.toInt())
    }

    private fun dismissCompressionDialog() {
        compressionDialog?.dismiss()
    }

    /**
     * Handles both gallery picks and camera captures. A result carrying data or clipData came from
     * a picker. A result with neither is treated as a camera capture found through
     * currentPhotoPath.
     */
    protected val addMediaActivityResult = registerForActivityResult(StartActivityForResult()) { result ->
        ActivityResults.checkResult(result) { isSuccessful, data ->
            if (isSuccessful) {
                if (data != null && (data.data != null || data.clipData != null)) {
                    // media picked from the gallery (photo or video)
                    if (data.clipData != null) {
                        // Only a single clipData entry is handled; a selection of two or more
                        // items is ignored without a message.
                        if (data.clipData!!.itemCount == 1) {
                            val mediaItem = data.clipData!!.getItemAt(0)
                            val isImage = FileUtils.isImage(this, mediaItem.uri)
                            if (isImage) {
                                getMediaFromSAF(mediaItem.uri, shouldCropMedia = true)
                            } else {
                                getVideoFromSAF(mediaItem.uri)
                            }
                        }
                    } else if (data.data != null) {
                        // The single-URI form goes through the same image-or-video split as the
                        // one-entry clip case.
                        val isImage = FileUtils.isImage(this, data.data!!)
                        if (isImage) {
                            getMediaFromSAF(data.data!!, shouldCropMedia = true)
                        } else {
                            getVideoFromSAF(data.data!!)
                        }
                    }
                } else {
                    // option selected from camera (could be photo or video)
                    currentPhotoPath?.let { capturedPhotoPath ->
                        val uri = capturedPhotoPath.toUri()
                        val isImage = FileUtils.isImage(this, uri)
                        if (isImage) {
                            addSelectedMediaFromFile(uri, shouldCropMedia = true)
                        } else {
                            getVideoFromSAF(uri)
                        }
                    }
                }
            }
        }
    }

    private val cropImageActivityResult =
        registerForActivityResult(StartActivityForResult()) { result ->
            ActivityResults.checkResult(result) { isSuccessful, data ->
                if (isSuccessful && data != null) {
                    // API 33 added the typed getParcelableExtra. Older versions use the deprecated
                    // form with a safe cast, so a missing or non-Uri extra gives null and nothing
                    // is added.
                    val mediaUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        data.getParcelableExtra("media_uri", Uri::class.java)
                    } else {
                        @Suppress("DEPRECATION")
                        data.getParcelableExtra<Parcelable>("media_uri") as? Uri
                    }
                    mediaUri?.let { addCroppedMediaToPost(it) }
                }
            }
        }

    private fun getCropIntent(imageUri: Uri): Intent {
        val intent = Intent(this, CropPhotoActivity::class.java)
        intent.putExtra("media_uri", imageUri)
        // Asks CropPhotoActivity to allow a free aspect ratio; the cropped URI returns under the
        // same "media_uri" key read in cropImageActivityResult.
        intent.putExtra("crop_mode", "no ratio")
        return intent
    }

    /**
     * Final step for images: stores the URI, marks it as an image needing upload, then refreshes
     * the subclass preview, which reads these values.
     */
    protected open fun addCroppedMediaToPost(mediaUri: Uri) {
        viewModel.setMediaUri(mediaUri)
        viewModel.setUploadNeeded(true)
        viewModel.setImage(true)
        updateImagePreview()
    }

    protected open fun openGallery() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "*/*"
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.putExtra(Intent.EXTRA_MIME_TYPES, ImagePicker.SUPPORTED_MEDIA_TYPES)
        addMediaActivityResult.launch(intent)
    }

    /**
     * Blank fields become null instead of empty strings: an empty Instagram field gives instagram
     * = null, while "abc" stays "abc".
     */
    protected fun getSocialMediaHandles(socialLinksBinding: ViewAddSocialLinksBinding) =
        SocialMediaHandles(
            facebook = socialLinksBinding.facebook.text?.ifEmpty { null }?.toString(),
            instagram = socialLinksBinding.instagram.text?.ifEmpty { null }?.toString(),
            linkedin = socialLinksBinding.linkedin.text?.ifEmpty { null }?.toString(),
            snapchat = socialLinksBinding.snapchat.text?.ifEmpty { null }?.toString(),
            twitter = socialLinksBinding.twitter.text?.ifEmpty { null }?.toString(),
            youtube = socialLinksBinding.youtube.text?.ifEmpty { null }?.toString(),
            tiktok = socialLinksBinding.tiktok.text?.ifEmpty { null }?.toString(),
            discord = socialLinksBinding.discord.text?.ifEmpty { null }?.toString()
        )

    protected fun setSocialLinksEditText(root: View, editText: EditText, text: String?) {
        // Only a non-empty handle reveals its row and marks social profiles visible; null or empty
        // leaves the row and field unchanged.
        if (!text.isNullOrEmpty()) {
            root.visibility = View.VISIBLE
            viewModel.setSocialProfilesVisible(true)
            editText.setText(text)
        }
    }

    protected fun onLocationClicked() {
        // Results arrive later as OnSuggestedLocationsReceived, which opens the sheet in
        // onSuggestedLocationsReceived.
        viewModel.getListItemSuggestedLocations()
    }

    protected fun onSuggestedLocationsReceived(locations: List<CommunityLocation>) {
        // The isAdded check stops a second show of the same fragment instance when suggestions
        // arrive while the sheet is already open.
        if (!locationsBottomSheetFragment.isAdded) {
            locationsBottomSheetFragment.show(supportFragmentManager, locationsBottomSheetFragment.tag)
        }
        locationsBottomSheetFragment.setLocations(locations)
    }

    private fun onPredictionsReceived(locations: List<AutocompletePrediction>?) {
        // A null prediction list clears the sheet's place results instead of leaving stale ones.
        locationsBottomSheetFragment.setPlacesResult(locations.orEmpty())
    }

    protected fun onGetCurrentPlace() {
        // request code for the location permission prompt
        if (isLocationPermissionsGranted(213)) {
            viewModel.getCurrentPlace(this)
        }
    }

    private fun onNearbyLocationsReceived(locations: List<PlaceLikelihood>) {
        // Nearby places from getCurrentPlace are handed to the same shared sheet instance.
        locationsBottomSheetFragment.setNearbyPlaces(locations)
    }
}
