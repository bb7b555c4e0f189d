/*
 * Runs the profile step of onboarding, where the user can change first name, last name, bio and
 * profile photo, or skip. View states from the view model are collected while the activity is
 * started and sent to a handler; a successful save caches the profile and opens the finish screen,
 * and an image upload re-checks the buttons. Every text change and every image change calls
 * checkSkipNextVisibility, which enables exactly one of Skip and Next. A photo goes from the
 * bottom sheet through a permission check to the gallery or camera, then to CropPhotoActivity, and
 * the cropped file is previewed and handed to viewModel.uploadImage.
 */
package com.dorralia.raftr.onboarding.editprofile

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageView

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.util.Pair
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import com.bumptech.glide.Glide
import com.dorralia.raftr.R
import com.dorralia.raftr.activities.CropPhotoActivity
import com.dorralia.raftr.adapters.getMediaType
import com.dorralia.raftr.analytics.Analytics
import com.dorralia.raftr.analytics.onboarding.TrackOnboarding
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.body.EditProfileData
import com.dorralia.raftr.base.BaseActivityKt
import com.dorralia.raftr.base.BasePresenter
import com.dorralia.raftr.base.LoadingState
import com.dorralia.raftr.common.AfterTextWatcher
import com.dorralia.raftr.common.activityResults.ActivityResults
import com.dorralia.raftr.common.permissions.Permissions
import com.dorralia.raftr.databinding.ActivityOnboardingEditProfileBinding
import com.dorralia.raftr.onboarding.finish.OnboardingFinishActivity
import com.dorralia.raftr.onboarding.setStep3
import com.dorralia.raftr.profile.EditProfilePhotoBottomSheetFragment
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.FileUtils
import com.dorralia.raftr.utils.ImagePicker
import com.dorralia.raftr.utils.SAFHelper
import com.dorralia.raftr.utils.ThemeUtils
import com.dorralia.raftr.utils.ViewUtils
import com.dorralia.raftr.utils.loadUsingSharp

import java.io.File
import java.io.IOException

import kotlinx.coroutines.launch

import org.koin.androidx.viewmodel.ext.android.viewModel

import timber.log.Timber

class OnboardingEditProfileActivity : BaseActivityKt() {
    /**
     * Assigned in onCreate before any view is touched; reading it earlier throws an
     * UninitializedPropertyAccessException.
     */
    lateinit var binding: ActivityOnboardingEditProfileBinding
    override val viewModel by viewModel<OnboardingEditProfileViewModel>()
    private val firstNameTextWatcher = AfterTextWatcher()
    private val lastNameTextWatcher = AfterTextWatcher()
    /**
     * Used by the gallery result to open the picked document and turn it into a name and File
     * pair.
     */
    private val safHelper = SAFHelper()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityOnboardingEditProfileBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Collection is cancelled when the activity drops below STARTED and restarted when it
        // returns, so handleViewState never updates views while the activity is stopped.
        lifecycleScope.launch {
            lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.viewState.collect { handleViewState(it) }
            }
        }

        // Both calls read binding, so they must run after setContentView.
        observeLoadingState()
        setupUi()
    }

    /**
     * OnIdle is a no-op; each other state goes to exactly one handler.
     */
    private fun handleViewState(viewState: OnboardingEditProfileState) {
        when (viewState) {
            is OnboardingEditProfileState.OnIdle -> { /* Idle */
            }

            is OnboardingEditProfileState.OnProfileUpdated -> {
                onProfileUpdated(viewState.profile)
            }

            is OnboardingEditProfileState.OnImageUploaded -> {
                onImageUploaded()
            }

            is OnboardingEditProfileState.OnError -> {
                onError(viewState.errorMessage)
            }
        }
    }

    private fun onError(errorMessage: String) {
        ViewUtils.showErrorDialog(this, errorMessage)
    }

    private fun onProfileUpdated(profile: Profile) {
        // The saved profile replaces the cached own profile before the finish screen starts; this
        // activity is not finished, so Back returns here.
        raftrData.ownProfile = profile
        startActivity(Intent(this, OnboardingFinishActivity::class.java))
    }

    private fun onImageUploaded() {
        // checkSkipNextVisibility reads viewModel.profileImagePk, so the buttons are re-evaluated
        // after an upload.
        checkSkipNextVisibility()
    }

    private fun showLoading() {
        binding.loadingView.root.visibility = View.VISIBLE
    }

    private fun hideLoading() {
        binding.loadingView.root.visibility = View.GONE
    }

    private fun observeLoadingState() {
        // Observed with the activity as lifecycle owner, so the overlay only changes while it is
        // active.
        viewModel.loadingState.observe(this) { state ->
            when (state) {
                is LoadingState.Loading -> showLoading()
                is LoadingState.OnIdle -> hideLoading()
            }
        }
    }

    private fun setupUi() {
        binding.steps.setStep3()

        with(binding.steps.backButton) {
            visibility = View.VISIBLE
            setOnClickListener {
                onBackPressed()
            }
        }

        binding.steps.skipButton.setOnClickListener {
            skipToNextStep()
        }

        // Set profile info
        binding.firstNameInput.setText(profile.firstName)
        // The name fields are filled before their watchers are attached further down.
        binding.lastNameInput.setText(profile.lastName)

        // Show profile picture if it exists
        profile.profileImage.url?.let {
            // Nothing is loaded when the stored image has no url, so the view keeps its layout
            // drawable.
            it.loadUsingSharp(binding.profileImageBig, R.dimen.sharp_square_thumbnail_size, this)
        }

        // First Name
        firstNameTextWatcher.addEditText(binding.firstNameInput) {
            checkSkipNextVisibility()
        }

        // Last Name
        lastNameTextWatcher.addEditText(binding.lastNameInput) {
            checkSkipNextVisibility()
        }

        // Bio
        AfterTextWatcher().addEditText(binding.bioInput) {
            checkSkipNextVisibility()

            // For example, a 12-character bio formats the resource with 12 and 255.
            binding.bioCount.text =
                getString(R.string.characters_count, it.length, BIO_MAX_LENGTH)
        }

        // The counter starts at 0; the bio is set after its watcher is attached, so a callback
        // from this setText can replace the 0 with the loaded bio's length.
        binding.bioCount.text = getString(R.string.characters_count, 0, BIO_MAX_LENGTH)
        binding.bioInput.setText(profile.bio)

        // Image
        setUpImageClickListener(!profile.profileImage.isDefault)

        // Next button
        binding.nextButton.setOnClickListener {
            navigateToNextStep()
        }

        // Finish
        checkSkipNextVisibility()
    }

    /**
     * A field counts as changed when its input differs from the stored value: with a stored first
     * name "Ana", input "Ana" is unchanged and "Anna" or "" is changed; with no stored value, any
     * non-empty input is changed.
     */
    private fun checkSkipNextVisibility() {
        var hasFirstName = false
        var hasLastName = false
        var hasBio = false

        if (profile.firstName.isNullOrEmpty()) {
            if (binding.firstNameInput.text.length > 0) {
                hasFirstName = true
            }
        } else {
            if (binding.firstNameInput.text.toString() != profile.firstName) {
                hasFirstName = true
            }
        }
        if (profile.lastName.isNullOrEmpty()) {
            if (binding.lastNameInput.text.length > 0) {
                hasLastName = true
            }
        } else {
            if (binding.lastNameInput.text.toString() != profile.lastName) {
                hasLastName = true
            }
        }
        if (profile.bio.isNullOrEmpty()) {
            if (binding.bioInput.text.length > 0) {
                hasBio = true
            }
        } else {
            if (binding.bioInput.text.toString() != profile.bio) {
                hasBio = true
            }
        }

        // Skip is offered only when no image id is pending and no field changed; otherwise Next is
        // enabled, so the two buttons are never enabled together.
        if (viewModel.profileImagePk == null && !hasFirstName && !hasLastName && !hasBio) {
            enableSkipButton()
            disableNextButton()
        } else {
            disableSkipButton()
            enableNextButton()
        }
    }

    /**
     * Sends only non-empty inputs, so a cleared field is left at the EditProfileData default and
     * not sent as empty. It also builds the analytics list: first name, bio and image give
     * "NAME,BIO,IMAGE", and a last name alone gives "NAME,", keeping the trailing comma when no
     * image follows.
     */
    private fun navigateToNextStep() {
        var profileEdit = ""

        val editProfileData = EditProfileData()
        if (binding.firstNameInput.text.toString().isNotEmpty()) {
            editProfileData.firstName = binding.firstNameInput.text.toString()
            profileEdit = "$profileEdit${NAME},"
        }

        if (binding.lastNameInput.text.toString().isNotEmpty()) {
            editProfileData.lastName = binding.lastNameInput.text.toString()
            // Stops NAME from being added twice when both names are filled.
            if (!profileEdit.contains(NAME)) {
                profileEdit = "$profileEdit$NAME,"
            }
        }

        if (binding.bioInput.text.toString().isNotEmpty()) {
            editProfileData.bio = binding.bioInput.text.toString()
            profileEdit = "$profileEdit$BIO,"
        }

        if (viewModel.profileImagePk != null) {
            editProfileData.imageId = viewModel.profileImagePk
            profileEdit = "$profileEdit$IMAGE"
        }

        // Tracked before the request, so the event is sent whether or not the save succeeds.
        trackOnboardingEditProfile(profileEdit)

        viewModel.editProfile(editProfileData)
    }

    private fun trackOnboardingEditProfile(profileEdit: String) {
        Analytics.with(this).track(
            TrackOnboarding.onOnboardingAction(
                profile,
                "PROFILE_EDITED",
                profileEdit,
            ),
        )
    }

    private fun trackOnboardingSkipped() {
        Analytics.with(this).track(
            TrackOnboarding.onOnboardingSkipped(
                profile,
                "PROFILE",
            ),
        )
    }

    private fun skipToNextStep() {
        // Nothing typed or uploaded is saved on this path; the finish screen opens directly.
        trackOnboardingSkipped()

        startActivity(Intent(this, OnboardingFinishActivity::class.java))
    }

    private fun disableSkipButton() {
        // A disabled Skip keeps its listener but shows grey text.
        binding.steps.skipButton.apply {
            isEnabled = false
            setTextColor(
                ContextCompat.getColor(
                    this@OnboardingEditProfileActivity,
                    R.color.light_grey,
                ),
            )
        }
    }

    private fun enableSkipButton() {
        // The enabled colour follows the primary colour from ColorHelper, not a fixed resource.
        binding.steps.skipButton.apply {
            isEnabled = true
            ThemeUtils.setTextColor(
                this,
                ColorHelper.getPrimaryColor(),
            )
        }
    }

    private fun disableNextButton() {
        // Disabled Next gets grey text and a grey background tint.
        binding.nextButton.apply {
            isEnabled = false
            setTextColor(
                ContextCompat.getColor(
                    this@OnboardingEditProfileActivity,
                    R.color.light_grey,
                ),
            )
            ThemeUtils.setBackgroundTintListColor(
                this,
                ContextCompat.getString(
                    this@OnboardingEditProfileActivity,
                    R.color.background_grey,
                ),
            )
        }
    }

    private fun enableNextButton() {
        binding.nextButton.apply {
            // Enabled Next gets white text on a primary-coloured tint.
            isEnabled = true
            setTextColor(
                ContextCompat.getColor(
                    this@OnboardingEditProfileActivity,
                    R.color.white,
                ),
            )
            ThemeUtils.setBackgroundTintListColor(this, ColorHelper.getPrimaryColor())
        }
    }

    private fun loadUriImagePreview(
        mediaUri: Uri?,
        imagePreview: ImageView,
    ) {
        // A null uri leaves the preview as is. A uri without a scheme, such as one parsed from a
        // bare file path, is loaded by its path string; otherwise the Uri is loaded. A MIME type
        // of image/gif selects Glide's animated GIF loader.
        if (mediaUri != null) {
            val context = imagePreview.context
            if (getMediaType(context, mediaUri) == "image/gif") {
                Glide.with(context)
                    .asGif()
                    .load(if (mediaUri.scheme == null) mediaUri.path else mediaUri)
                    .into(imagePreview)
            } else {
                Glide.with(context)
                    .load(if (mediaUri.scheme == null) mediaUri.path else mediaUri)
                    .into(imagePreview)
            }
        }
    }

    /**
     * Open the gallery
     */
    fun openGallery() {
        // Only reached after a gallery permission check, either directly from the bottom sheet or
        // from the permission result.
        val intent = ImagePicker.createPickPhotoIntent()
        galleryActivityResult.launch(intent)
    }

    private fun openCamera() {
        try {
            // The path is stored before launch because the camera result reads currentPhotoPath to
            // find the photo. When the file does not exist, an error dialog is shown instead, and
            // an IOException is only printed.
            val file = ImagePicker.createImageFile(this)

            if (file.exists()) {
                currentPhotoPath = file.absolutePath
                val intent = ImagePicker.createTakePhotoIntent(this, file)
                cameraActivityResult.launch(intent)
            } else {
                ViewUtils.showErrorDialog(
                    this,
                    getString(R.string.oops_default_message),
                )
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * On OK: if the result carries a data uri that is an image, the file at currentPhotoPath is
     * cropped; if the data uri is not an image, it returns without cropping; with no data uri,
     * currentPhotoPath is cropped.
     */
    private val cameraActivityResult = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        ActivityResults.checkResult(result) { isOk, intent ->
            if (isOk) {
                val intentData = intent?.data
                intentData?.let { uri ->
                    if (FileUtils.isImage(this, uri)) {
                        val imageUri = Uri.parse(currentPhotoPath)
                        startCrop(imageUri)
                    }
                    return@checkResult
                }

                val photoUri = Uri.parse(currentPhotoPath)
                startCrop(photoUri)
            }
        }
    }

    /**
     * A picked document is opened through the Storage Access Framework; success sends the copied
     * file to copyFileAndSetSelected, and failure is logged and shown as an error dialog.
     * Cancelled or empty results do nothing.
     */
    private val galleryActivityResult = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        ActivityResults.checkResult(result) { isOk, intent ->
            if (isOk) {
                intent?.data?.let {
                    safHelper
                        .openFileUsingStorageAccessFramework(contentResolver, it)
                        .addOnSuccessListener { nameAndContent -> copyFileAndSetSelected(nameAndContent) }
                        .addOnFailureListener { error ->
                            Timber.e(error)
                            ViewUtils.showErrorDialog(this, getString(R.string.oops_default_message))
                        }
                }
            }
        }
    }

    /**
     * The ok flag is not read; only a media_uri extra decides whether anything happens. API 33 and
     * later use the typed getParcelableExtra, and older releases cast the result.
     */
    private val cropActivityResult = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        ActivityResults.checkResult(result) { _, intent ->
            val croppedUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent?.getParcelableExtra(
                    "media_uri",
                    Uri::class.java,
                )
            } else {
                intent?.getParcelableExtra("media_uri") as? Uri
            }
            // The preview is shown before the upload, so the new picture appears while the upload
            // runs.
            croppedUri?.let { cropUri ->
                loadUriImagePreview(cropUri, binding.profileImageBig)

                val file = FileUtils.getImageFromMemory(this, cropUri)
                viewModel.uploadImage(file)
            }
        }
    }

    /**
     * A denied permission does nothing here; the gallery opens only when all requested permissions
     * pass the check.
     */
    private val requestGalleryPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
        Permissions.checkPermissions(permissions) { hasPermission ->
            if (hasPermission) {
                openGallery()
            }
        }
    }

    /**
     * Opens the camera only when the permission check passes; otherwise nothing happens.
     */
    private val requestCameraPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
        Permissions.checkPermissions(permissions) { hasPermission ->
            if (hasPermission) {
                openCamera()
            }
        }
    }

    private fun startCrop(uri: Uri?) {
        val intent = Intent(this, CropPhotoActivity::class.java)
        // The same media_uri key is read back in cropActivityResult.
        intent.putExtra("media_uri", uri)
        intent.putExtra("crop_mode", "rounded ratio")
        cropActivityResult.launch(intent)
    }

    @Synchronized
    private fun copyFileAndSetSelected(nameAndContent: Pair<out String?, out File?>) {
        val file = nameAndContent.second
        if (file == null) {
            ViewUtils.makeAlertDialog(
                this,
                R.string.oops_title,
                R.string.oops_default_message,
                R.string.ok,
                { dialog, _ ->
                    dialog.dismiss()
                },
            ).show()
        } else {
            val uri = Uri.fromFile(file)
            startCrop(uri)
        }
    }

    private fun setUpImageClickListener(hasRemoveImageOption: Boolean = false) {
        binding.takeSelfie.setOnClickListener {
            // The three callbacks are gallery, camera and remove. Gallery and camera each run
            // directly when permission is already held, and otherwise request it and open from the
            // launcher callback.
            val fragment = EditProfilePhotoBottomSheetFragment.newInstance(
                {
                    if (Permissions.hasGalleryPermissions(this)) {
                        openGallery()
                    } else {
                        requestGalleryPermissionLauncher.launch(Permissions.galleryPermissions)
                    }
                },
                {
                    if (Permissions.hasCameraPermission(this)) {
                        openCamera()
                    } else {
                        requestCameraPermissionLauncher.launch(Permissions.cameraPermissions)
                    }
                },
                {
                    removeImage()
                },
                hasRemoveImageOption,
            )
            fragment.show(supportFragmentManager, fragment.tag)
        }
    }

    /**
     * Clears the pending upload id and the preview, and removes the stored picture.
     */
    private fun removeImage() {
        // The pending id is cleared first so the final checkSkipNextVisibility sees no pending
        // image.
        viewModel.profileImagePk = null
        binding.profileImageBig.setImageDrawable(null)
        viewModel.removeProfileImage()
        checkSkipNextVisibility()
    }

    /**
     * No presenter is used; the view model drives this screen.
     */
    override fun getBasePresenter(): BasePresenter? = null

    /**
     * BIO, IMAGE and NAME are tokens in the analytics edit list; BIO_MAX_LENGTH feeds only the
     * counter text in this class.
     */
    companion object {
        const val BIO = "BIO"
        const val BIO_MAX_LENGTH = 255
        const val IMAGE = "IMAGE"
        const val NAME = "NAME"
    }
}
