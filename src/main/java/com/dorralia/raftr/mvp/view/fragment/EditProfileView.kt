/*
 * Drives the edit-profile screen: the init block themes the widgets and wires each tappable row
 * and social button to post an event on the bus, so subscribers do the actual editing.
 * loadProfileInformation, setupEducationSection and setupCareerSection fill the rows from a
 * Profile and show placeholder strings where a field is empty or absent. A photo change starts at
 * the bottom sheet, goes to the gallery or the camera (through a permission launcher when needed),
 * then into CropPhotoActivity, and the returned URI is posted as UpdateCroppedThumbnailEvent.
 * currentPhotoPath is shared between openCamera and the camera result callback, so that callback
 * relies on openCamera having run first. The status snack bar hides itself after a delay on a
 * main-thread handler.
 */
package com.dorralia.raftr.mvp.view.fragment

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.text.TextUtils
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.util.Pair
import com.dorralia.raftr.R
import com.dorralia.raftr.activities.CropPhotoActivity
import com.dorralia.raftr.adapters.EditPhoneNumbersAdapter
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.profile.CareerInfo
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentView
import com.dorralia.raftr.common.activityResults.ActivityResults
import com.dorralia.raftr.common.permissions.Permissions
import com.dorralia.raftr.databinding.FragmentEditProfileBinding
import com.dorralia.raftr.events.AddCareerClickEvent
import com.dorralia.raftr.events.EditCareerClickEvent
import com.dorralia.raftr.events.EditEducationClickEvent
import com.dorralia.raftr.events.profile.CurrentCityClickEvent
import com.dorralia.raftr.events.profile.HometownClickEvent
import com.dorralia.raftr.events.userprofile.CloseEditProfileEvent
import com.dorralia.raftr.events.userprofile.EditBioClickEvent
import com.dorralia.raftr.events.userprofile.EditNameClickEvent
import com.dorralia.raftr.events.userprofile.EditPhoneClickEvent
import com.dorralia.raftr.events.userprofile.EditPronounClickEvent
import com.dorralia.raftr.events.userprofile.EditSocialNetworkEvent
import com.dorralia.raftr.events.userprofile.RemoveProfileImageEvent
import com.dorralia.raftr.events.userprofile.TakeSelfieEvent
import com.dorralia.raftr.events.userprofile.UpdateCroppedThumbnailEvent
import com.dorralia.raftr.profile.EditProfilePhotoBottomSheetFragment
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.CommentsItemDecorator
import com.dorralia.raftr.utils.FileUtils
import com.dorralia.raftr.utils.ImagePicker
import com.dorralia.raftr.utils.SAFHelper
import com.dorralia.raftr.utils.ThemeUtils
import com.dorralia.raftr.utils.ViewUtils
import com.dorralia.raftr.utils.loadUsingSharp
import timber.log.Timber
import java.io.File
import java.io.IOException
import java.util.Locale

/**
 * Every ActivityResultLauncher here is registered in a property initializer, so this view must be
 * constructed before the fragment reaches STARTED, as registerForActivityResult requires.
 */
class EditProfileView(fragment: BaseFragment, private val binding: FragmentEditProfileBinding) : BaseFragmentView(fragment, binding) {

    /**
     * Set only by openCamera just before the camera is launched; if the camera callback read it
     * before any openCamera call, Kotlin would throw UninitializedPropertyAccessException.
     */
    internal lateinit var currentPhotoPath: String
    /**
     * Copies the file behind a gallery URI asynchronously; its result feeds
     * copyFileAndSetSelected.
     */
    internal val safHelper = SAFHelper()

    init {
        ThemeUtils.setViewBackgroundColor(binding.toolbar, ColorHelper.getBackgroundColor())
        ThemeUtils.setTextColor(binding.profileEditSave, ColorHelper.getPrimaryColor())
        ThemeUtils.setBackgroundTintListColor(binding.facebookButton, ColorHelper.getPrimaryColor())
        ThemeUtils.setBackgroundTintListColor(binding.instagramButton, ColorHelper.getPrimaryColor())
        ThemeUtils.setBackgroundTintListColor(binding.linkedinButton, ColorHelper.getPrimaryColor())
        ThemeUtils.setBackgroundTintListColor(binding.snapchatButton, ColorHelper.getPrimaryColor())
        ThemeUtils.setBackgroundTintListColor(binding.twitterButton, ColorHelper.getPrimaryColor())
        ThemeUtils.setBackgroundTintListColor(binding.youtubeButton, ColorHelper.getPrimaryColor())
        ThemeUtils.setBackgroundTintListColor(binding.discordButton, ColorHelper.getPrimaryColor())
        ThemeUtils.setBackgroundTintListColor(binding.tiktokButton, ColorHelper.getPrimaryColor())

        // Cancel and Save post the same close event; no saving happens in this view, because each
        // field is edited through its own event.
        binding.profileEditCancel.setOnClickListener {
            bus.post(CloseEditProfileEvent())
        }

        binding.profileEditSave.setOnClickListener {
            bus.post(CloseEditProfileEvent())
        }

        // Each network button posts its own fixed label; the add-link button further down posts a
        // separate label.
        binding.instagramButton.setOnClickListener {
            bus.post(EditSocialNetworkEvent("INSTAGRAM"))
        }

        binding.facebookButton.setOnClickListener {
            bus.post(EditSocialNetworkEvent("FACEBOOK"))
        }

        binding.linkedinButton.setOnClickListener {
            bus.post(EditSocialNetworkEvent("LINKED IN"))
        }

        binding.youtubeButton.setOnClickListener {
            bus.post(EditSocialNetworkEvent("YOUTUBE"))
        }

        binding.snapchatButton.setOnClickListener {
            bus.post(EditSocialNetworkEvent("SNAPCHAT"))
        }

        binding.twitterButton.setOnClickListener {
            bus.post(EditSocialNetworkEvent("TWITTER"))
        }

        binding.discordButton.setOnClickListener {
            bus.post(EditSocialNetworkEvent("DISCORD"))
        }

        binding.tiktokButton.setOnClickListener {
            bus.post(EditSocialNetworkEvent("TIKTOK"))
        }

        binding.addSocialLinkButton.setOnClickListener {
            bus.post(EditSocialNetworkEvent("SOCIAL LINK"))
        }

        // Only the titles of these three rows are set here; loadProfileInformation fills just
        // their text.
        binding.nameContainer.primaryFieldTitle.text = activity.getString(R.string.name)
        binding.nameContainer.root.setOnClickListener {
            bus.post(EditNameClickEvent())
        }

        binding.pronounsContainer.primaryFieldTitle.text = activity.getString(R.string.preferred_pronouns)
        binding.pronounsContainer.root.setOnClickListener {
            bus.post(EditPronounClickEvent())
        }

        binding.bioContainer.primaryFieldTitle.text = activity.getString(R.string.bio)
        binding.bioContainer.root.setOnClickListener {
            bus.post(EditBioClickEvent())
        }

        // This title is provisional: loadProfileInformation rewrites it to either the real title
        // or the empty-city placeholder.
        binding.currentCity.title.text = activity.getString(R.string.current_city)
        binding.currentCity.icon.setImageResource(R.drawable.ic_locationpin_solid)
        ThemeUtils.setImageTintColor(binding.currentCity.icon, ColorHelper.getBackgroundColor())
        binding.currentCity.root.setOnClickListener {
            bus.post(CurrentCityClickEvent())
        }

        binding.hometown.title.text = activity.getString(R.string.hometown)
        binding.hometown.icon.setImageResource(R.drawable.ic_hometown_solid)
        ThemeUtils.setImageTintColor(binding.hometown.icon, ColorHelper.getBackgroundColor())
        binding.hometown.root.setOnClickListener {
            bus.post(HometownClickEvent())
        }

        // Only icons are set for school and career; their titles, text and click listeners come
        // from setupEducationSection and setupCareerSection.
        binding.schoolAndClassYear.icon.setImageResource(R.drawable.ic_university_solid)
        ThemeUtils.setImageTintColor(binding.schoolAndClassYear.icon, ColorHelper.getBackgroundColor())
        binding.careerInfo.icon.setImageResource(R.drawable.ic_career_info)
        ThemeUtils.setImageTintColor(binding.careerInfo.icon, ColorHelper.getBackgroundColor())

        binding.addPhone.icon.setImageResource(R.drawable.ic_phone_solid)
        ThemeUtils.setImageTintColor(binding.addPhone.icon, ColorHelper.getBackgroundColor())
        binding.addPhone.title.text = activity.getString(R.string.add_number)
        // The secondary line is hidden so this row shows only its add-number title.
        binding.addPhone.text.visibility = View.GONE
        binding.addPhone.root.setOnClickListener {
            bus.post(EditPhoneClickEvent())
        }
    }

    /**
     * Fills every row from profile and can run again on a reload; each branch sets both the text
     * and the visibility, so the result of an earlier load does not carry over.
     */
    fun loadProfileInformation(profile: Profile) {
        loadUsingSharp(
            profile.profileImage.url,
            binding.profileImageBig,
            R.dimen.sharp_square_profile_size,
            activity
        )

        // The remove-photo option is offered only when the current image is not the default one.
        setUpImageClickListener(!profile.profileImage.isDefault)

        // Each button shows only when its field is non-empty. noSocialLinks turns true as soon as
        // any of the eight fields is empty, so the add button stays visible until all eight are
        // set. Example: only twitter set gives one visible button, seven hidden, and the add
        // button shown.
        profile.socialMedia?.let {
            var noSocialLinks = false

            if (!TextUtils.isEmpty(profile.socialMedia.twitter)) {
                binding.twitterButton.visibility = View.VISIBLE
            } else {
                binding.twitterButton.visibility = View.GONE
                noSocialLinks = true
            }

            if (!TextUtils.isEmpty(profile.socialMedia.youtube)) {
                binding.youtubeButton.visibility = View.VISIBLE
            } else {
                binding.youtubeButton.visibility = View.GONE
                noSocialLinks = true
            }

            if (!TextUtils.isEmpty(profile.socialMedia.facebook)) {
                binding.facebookButton.visibility = View.VISIBLE
            } else {
                binding.facebookButton.visibility = View.GONE
                noSocialLinks = true
            }

            if (!TextUtils.isEmpty(profile.socialMedia.linkedin)) {
                binding.linkedinButton.visibility = View.VISIBLE
            } else {
                binding.linkedinButton.visibility = View.GONE
                noSocialLinks = true
            }

            if (!TextUtils.isEmpty(profile.socialMedia.snapchat)) {
                binding.snapchatButton.visibility = View.VISIBLE
            } else {
                binding.snapchatButton.visibility = View.GONE
                noSocialLinks = true
            }

            if (!TextUtils.isEmpty(profile.socialMedia.instagram)) {
                binding.instagramButton.visibility = View.VISIBLE
            } else {
                binding.instagramButton.visibility = View.GONE
                noSocialLinks = true
            }

            if (!TextUtils.isEmpty(profile.socialMedia.discord)) {
                binding.discordButton.visibility = View.VISIBLE
            } else {
                binding.discordButton.visibility = View.GONE
                noSocialLinks = true
            }

            if (!TextUtils.isEmpty(profile.socialMedia.tiktok)) {
                binding.tiktokButton.visibility = View.VISIBLE
            } else {
                binding.tiktokButton.visibility = View.GONE
                noSocialLinks = true
            }

            binding.addSocialLinkButton.visibility = if (noSocialLinks) View.VISIBLE else View.GONE
        } ?: kotlin.run {
            binding.socialLinksDescription.visibility = View.VISIBLE
            binding.addSocialLinkButton.visibility = View.VISIBLE
        }

        binding.nameContainer.primaryFieldText.text = profile.name

        // A null or empty pronoun shows a placeholder string rather than a blank row.
        if (profile.pronoun.isNullOrEmpty()) {
            binding.pronounsContainer.primaryFieldText.text = activity.getString(R.string.empty_pronouns)
        } else {
            binding.pronounsContainer.primaryFieldText.text = profile.pronoun
        }

        if (profile.bio.isNullOrEmpty()) {
            binding.bioContainer.primaryFieldText.text = activity.getString(R.string.empty_bio)
        } else {
            binding.bioContainer.primaryFieldText.text = profile.bio
        }

        // The title switches between the real label and a placeholder, and the value line is
        // hidden when there is no location.
        profile.residenceLocation?.let {
            binding.currentCity.title.text = activity.getString(R.string.current_city)
            binding.currentCity.text.visibility = View.VISIBLE
            binding.currentCity.text.text = profile.residenceLocation.name
        } ?: kotlin.run {
            binding.currentCity.title.text = activity.getString(R.string.empty_current_city)
            binding.currentCity.text.visibility = View.GONE
        }

        profile.nativeLocation?.let {
            binding.hometown.title.text = activity.getString(R.string.hometown)
            binding.hometown.text.visibility = View.VISIBLE
            binding.hometown.text.text = profile.nativeLocation.name
        } ?: kotlin.run {
            binding.hometown.title.text = activity.getString(R.string.empty_hometown)
            binding.hometown.text.visibility = View.GONE
        }

        // This runs on every profile load but adds the decorator only once. The 6f is passed to
        // CommentsItemDecorator together with the white colour.
        if (binding.phonesList.itemDecorationCount == 0) {
            binding.phonesList.addItemDecoration(
                CommentsItemDecorator(
                    activity,
                    ContextCompat.getColor(activity, R.color.white),
                    6f
                )
            )
        }
        // A new adapter is built on each load and replaces the previous one.
        binding.phonesList.adapter = EditPhoneNumbersAdapter(activity, profile.phones)
    }

    /**
     * A null profile shows the empty-education placeholder and hides the class line; otherwise the
     * title is the active community's display name and the line shows the graduation year through
     * the class_of format string. The click listener is replaced on every call.
     */
    fun setupEducationSection(profile: Profile?) {
        binding.educationContainer.visibility = View.VISIBLE
        profile?.let {
            binding.schoolAndClassYear.title.text = it.activeCommunity?.displayName
            binding.schoolAndClassYear.text.text = activity.getString(
                R.string.class_of,
                profile.graduationYear
            )
            binding.schoolAndClassYear.text.visibility = View.VISIBLE
        } ?: kotlin.run {
            binding.schoolAndClassYear.title.text = activity.getString(R.string.empty_education)
            binding.schoolAndClassYear.text.visibility = View.GONE
        }

        binding.schoolAndClassYear.root.setOnClickListener {
            bus.post(EditEducationClickEvent(profile!!))
        }
    }

    /**
     * Career counts as present when any of job title, department, company name or industry name is
     * non-empty. Example: only department "Sales" takes the first branch; with no company the
     * title is set to null and shows empty, and the description comes from CareerInfo. The empty
     * branch posts an add event instead.
     */
    fun setupCareerSection(profile: Profile?) {
        binding.careerInfo.let { careerInfo ->
            val jobTitle = profile?.jobTitle ?: ""
            val jobDepartment = profile?.jobDepartment ?: ""
            val company = profile?.company
            val industry = profile?.industry
            if (
                jobTitle.isNotEmpty()
                || jobDepartment.isNotEmpty()
                || company?.displayName?.isNotEmpty() == true
                || industry?.displayName?.isNotEmpty() == true
            ) {
                // The listener below captures this snapshot, so later profile changes need another
                // call to setupCareerSection.
                val currentCareerInfo = getCareerInfo(profile)
                careerInfo.title.text = company?.displayName
                careerInfo.text.text = currentCareerInfo.careerInfoDescription
                careerInfo.text.visibility = View.VISIBLE
                careerInfo.root.setOnClickListener {
                    bus.post(EditCareerClickEvent(currentCareerInfo))
                }
            } else {
                careerInfo.title.text = activity.getString(R.string.empty_career_info)
                careerInfo.text.visibility = View.GONE
                careerInfo.root.setOnClickListener {
                    bus.post(AddCareerClickEvent())
                }
            }
        }
    }

    /**
     * Null-safe: a null profile or missing title or department becomes an empty string, while
     * company and industry pass through and may be null.
     */
    fun getCareerInfo(profile: Profile?): CareerInfo {
        val jobTitle = profile?.jobTitle ?: ""
        val jobDepartment = profile?.jobDepartment ?: ""
        val company = profile?.company
        val industry = profile?.industry
        return CareerInfo(jobTitle, jobDepartment, company, industry)
    }

    /**
     * Shows a "field updated" message with the spinner and action button hidden.
     */
    fun showFieldUpdatedSnackBar(field: String) {
        val handler = snackBarHandler

        binding.snackBar.progressBar.visibility = View.GONE
        binding.snackBar.actionButton.visibility = View.GONE
        // Clips the children to the root's outline, so they stay inside the background's shape.
        binding.snackBar.root.clipToOutline = true
        // Lowercases with Locale.ROOT, then title-cases only the first character: "FIRST NAME"
        // becomes "First name" and "bio" becomes "Bio".
        val formattedFieldName = field.lowercase(Locale.ROOT).replaceFirstChar { it.titlecase() }
        binding.snackBar.message.text = activity.getString(R.string.field_updated, formattedFieldName)
        binding.snackBar.root.visibility = View.VISIBLE

        // The snack bar is hidden 3000 ms later by markAsReadCallback. Earlier pending hides are
        // removed so only the latest one applies.
        handler.removeCallbacks(markAsReadCallback)
        // Example: updates at 0 ms and 1000 ms drop the first hide, so the bar disappears at 4000
        // ms.
        handler.postDelayed(markAsReadCallback, 3000)
    }

    /**
     * Repeats only the image part of loadProfileInformation, leaving the other rows untouched.
     */
    fun updateProfileThumbnail(profile: Profile) {
        loadUsingSharp(
            profile.profileImage.url,
            binding.profileImageBig,
            R.dimen.sharp_square_profile_size,
            activity
        )

        setUpImageClickListener(!profile.profileImage.isDefault)
    }

    /**
     * message is passed on as given, null included; the only button dismisses the dialog.
     */
    fun showEditError(message: String?){
        ViewUtils.makeAlertDialog(
            activity,
            message,
            R.string.ok
        ) { dialog, _ -> dialog.dismiss() }.show()
    }

    /**
     * Opens the gallery once the helper reports the permissions granted; a denial does nothing
     * further.
     */
    internal val requestGalleryPermissionLauncher = fragment.registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { grantResults ->
        Permissions.checkPermissions(grantResults) { granted ->
            if (granted) {
                openGallery()
            }
        }
    }

    /**
     * Mirrors the gallery launcher but opens the camera on grant.
     */
    internal val requestCameraPermissionLauncher = fragment.registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { grantResults ->
        Permissions.checkPermissions(grantResults) { granted ->
            if (granted) {
                openCamera()
            }
        }
    }

    /**
     * The crop always uses the file at currentPhotoPath that openCamera prepared, not the returned
     * URI. A successful result with no data or no data URI goes straight to crop. A data URI that
     * FileUtils.isImage accepts also crops currentPhotoPath, and one it rejects starts nothing.
     */
    private val cameraActivityResult: ActivityResultLauncher<Intent> =
        fragment.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            ActivityResults.checkResult(result) { granted, data: Intent? ->
                if (granted) {
                    if (data != null && data.data != null) {
                        if (FileUtils.isImage(activity, data.data)) {
                            //Should use data.data???
                            val photoUri = Uri.parse(currentPhotoPath)
                            startCrop(photoUri)
                        }
                    } else {
                        val photoUri = Uri.parse(currentPhotoPath)
                        startCrop(photoUri)
                    }
                }
            }
        }


    /**
     * The storage-access copy runs asynchronously. Failures are logged and an error dialog is
     * shown.
     */
    private val galleryActivityResult: ActivityResultLauncher<Intent> = fragment.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()) { result ->
        ActivityResults.checkResult(result) { granted, data: Intent? ->
            if (granted && data != null && data.data != null) {
                // The non-null assertion rests on the data.data check in the condition above.
                safHelper.openFileUsingStorageAccessFramework(
                    activity.contentResolver,
                    data.data!!
                )
                    .addOnSuccessListener { nameAndContent ->
                        copyFileAndSetSelected(nameAndContent)
                    }
                    .addOnFailureListener { exception ->
                        Timber.e(exception)
                        ViewUtils.showErrorDialog(activity, activity.getString(R.string.oops_default_message))
                    }
            }
        }
    }

    /**
     * The cropped image comes back under the same "media_uri" key that startCrop writes.
     */
    private val cropActivityResult: ActivityResultLauncher<Intent> = fragment.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()) { result ->
            ActivityResults.checkResult(result) { granted, data: Intent? ->
            val uri: Uri? = if (Build.VERSION.SDK_INT >= 33) {
                data?.getParcelableExtra("media_uri", Uri::class.java)
            } else {
                data?.getParcelableExtra<Parcelable>("media_uri") as? Uri
            }
            if (uri != null) {
                BusProvider.getInstance().post(UpdateCroppedThumbnailEvent(uri))
            }
        }
    }

    /**
     * Reached directly when gallery permissions are already held, or from the permission launcher
     * after a grant.
     */
    fun openGallery() {
        galleryActivityResult.launch(ImagePicker.createPickPhotoIntent())
    }

    /**
     * The file must exist before launch, because the camera writes into it and the result callback
     * crops it by path.
     */
    internal fun openCamera() {
        try {
            val imageFile = ImagePicker.createImageFile(activity)
            if (!imageFile.exists()) {
                ViewUtils.showErrorDialog(
                    activity,
                    activity.getString(R.string.oops_default_message)
                )
                return
            }

            // Stored before launch so the camera callback can find the photo once the camera
            // returns.
            currentPhotoPath = imageFile.absolutePath
            val takePictureIntent = ImagePicker.createTakePhotoIntent(activity, imageFile)

            cameraActivityResult.launch(takePictureIntent)
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Both gallery and camera flows end here; the crop mode string is passed to CropPhotoActivity
     * unchanged.
     */
    internal fun startCrop(uri: Uri) {
        val cropActivityIntent = Intent(activity, CropPhotoActivity::class.java).apply {
            putExtra("media_uri", uri)
            putExtra("crop_mode", "rounded ratio")
        }

        cropActivityResult.launch(cropActivityIntent)
    }

    /**
     * Synchronized on this view instance, and entered from the asynchronous copy's success
     * listener.
     */
    @Synchronized
    internal fun copyFileAndSetSelected(nameAndContent: Pair<String, File>) {
        // A missing file shows a generic error dialog instead of starting a crop.
        if (nameAndContent.second == null) {
            ViewUtils.makeAlertDialog(
                activity,
                R.string.oops_title,
                R.string.oops_default_message,
                R.string.ok
            ) { dialog, _ -> dialog.dismiss() }.show()
        } else {
            val uri = Uri.fromFile(nameAndContent.second)
            startCrop(uri)
        }
    }

    /**
     * Replaces the photo button's listener on each call, so the most recent hasRemoveImageOption
     * decides whether the sheet offers removal.
     */
    private fun setUpImageClickListener(
        hasRemoveImageOption: Boolean = false
    ) {
        binding.takeSelfie.setOnClickListener {
            // Show bottomSheet with opts
            val bottomSheet = EditProfilePhotoBottomSheetFragment.newInstance(
                // on choose from Gallery
                {
                    if (Permissions.hasGalleryPermissions(activity)) {
                        openGallery()
                    } else {
                        requestGalleryPermissionLauncher.launch(Permissions.getGalleryPermissions())
                    }
                },
                // on take selfie
                {
                    // The selfie event is posted before the permission check, so it goes out even
                    // if permission is later denied.
                    bus.post(TakeSelfieEvent())
                    if (Permissions.hasCameraPermission(activity)) {
                        openCamera()
                    } else {
                        requestCameraPermissionLauncher.launch(Permissions.getCameraPermissions())
                    }
                },
                {
                    bus.post(RemoveProfileImageEvent())
                },
                hasRemoveImageOption
            )

            bottomSheet.show(activity.supportFragmentManager, bottomSheet.tag)
        }
    }

    /**
     * A single Runnable instance, so removeCallbacks in showFieldUpdatedSnackBar can cancel a
     * pending hide.
     */
    private val markAsReadCallback = Runnable {
        binding.snackBar.root.visibility = View.GONE
    }

    /**
     * Bound to the main looper, so the hide runs on the UI thread.
     */
    private val snackBarHandler = Handler(Looper.getMainLooper())
}
