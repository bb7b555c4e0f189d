/*
 * Composes a new place list item, or edits an existing one, with fields for name, address, contact
 * details, title and department, link, notes, social handles and one image or video. onCreate
 * inflates the layout, collects composer state while started, observes loading state, checks for
 * an item to edit and then wires up the UI. When editing, setListItemContentForEdit fills the
 * fields and stores the media and location in viewModel. A place picked through the event bus is
 * fetched by the view model, and a location handed to onLocationCreated fills the name and
 * address. The post button stays disabled until name and address are both non-empty, and
 * onAddClicked builds a CreateListItemBody for viewModel.processItem.
 */
package com.dorralia.raftr.composer

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.core.content.ContextCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.bumptech.glide.Glide
import com.squareup.otto.Subscribe
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.ListItem
import com.dorralia.raftr.api.entities.Location
import com.dorralia.raftr.api.entities.body.CreateListItemBody
import com.dorralia.raftr.base.LoadingState
import com.dorralia.raftr.composer.list.AddMoreFieldsBottomSheetFragment
import com.dorralia.raftr.databinding.ActivityAddPlaceBinding
import com.dorralia.raftr.events.raftinfo.RaftLocationSelectedEvent
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.DataUtils
import com.dorralia.raftr.utils.ImagePicker
import com.dorralia.raftr.utils.ThemeUtils
import com.dorralia.raftr.utils.ViewUtils
import com.dorralia.raftr.utils.loadUsingSharp
import java.io.IOException
import kotlinx.coroutines.launch

class AddPlaceComposerActivity : ListItemComposerActivity() {

    /**
     * Assigned in onCreate before any other use, so reading it earlier throws for an uninitialized
     * lateinit.
     */
    private lateinit var binding: ActivityAddPlaceBinding

    // region Setup

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAddPlaceBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // repeatOnLifecycle cancels collection when the activity drops below STARTED and restarts
        // it on return, so composer state is never handled while the activity is stopped.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.composerState.collect { handleComposerState(it) }
            }
        }

        observeLoadingState()
        checkEditItem()
        setupUi()
    }

    // endregion

    override fun setListItemContentForEdit(item: ListItem) {
        // Edit mode relabels the header and post button that setupUi otherwise fills with the add
        // texts.
        with(binding.composerHeader) {
            title.text = getString(R.string.edit_place)
            postButton.text = getString(R.string.done)
        }

        val image = item.image
        val video = item.video

        if (image != null || video != null) {
            // An image wins over a video, and for a video only its thumbnail URL is used; an item
            // with both shows image.url.
            val url = if (image != null) image.url else video?.thumbnail?.url
            // Kept as the current media so a later updateImagePreview reloads the same URL, which
            // has a scheme and is passed to Glide as a Uri.
            url?.let { viewModel.mediaUri = Uri.parse(it) }
            if (url != null) binding.itemImage.apply {
                imagePreviewContainer.visibility = View.VISIBLE
                loadUsingSharp(
                    url = url,
                    imageView = imagePreview,
                    dimensResourceId = R.dimen.sharp_feed_raft_image,
                    loggingContext = this@AddPlaceComposerActivity
                )
            }
        }
        // Falls back from addressTitle to the address name to an empty string, so the field is
        // never set to null.
        binding.itemName.setText(item.addressTitle ?: item.address.name ?: "")
        if (!item.address.address.isNullOrEmpty()) {
            binding.location.setText(item.address.address)
        }
        // Stored so onAddClicked can send the place's googlePlaceId with the edited item.
        viewModel.itemLocation = item.address

        with(binding.contactInfo) {
            if (item.email.isNullOrEmpty().not()) {
                email.setText(item.email)
            }

            if (item.phone.isNullOrEmpty().not()) {
                countryPicker.setFullNumber(item.phone)
            }
        }

        with(binding.titleDepartment) {
            if (item.personTitle.isNullOrEmpty().not()) {
                root.isVisible = true
                // Marking the section as shown stops validateAddMoreFields and the bottom sheet
                // from offering it again.
                viewModel.isTitleDepartmentVisible = true
                title.setText(item.personTitle)
            }

            if (item.department.isNullOrEmpty().not()) {
                root.isVisible = true
                viewModel.isTitleDepartmentVisible = true
                department.setText(item.department)
            }
        }

        if (item.url.isNullOrEmpty().not()) {
            binding.itemLink.setText(item.url)
        }

        if (item.description.isNullOrEmpty().not()) {
            binding.itemNotes.setText(item.description)
        }

        item.socialMedia?.let {
            with(binding.socialLinks) {
                setSocialLinksEditText(root, facebook, it.facebook)
                setSocialLinksEditText(root, instagram, it.instagram)
                setSocialLinksEditText(root, linkedin, it.linkedin)
                setSocialLinksEditText(root, snapchat, it.snapchat)
                setSocialLinksEditText(root, twitter, it.twitter)
                setSocialLinksEditText(root, youtube, it.youtube)
                setSocialLinksEditText(root, discord, it.discord)
                setSocialLinksEditText(root, tiktok, it.tiktok)
            }
        }
        // Runs after the visibility flags above are set, so the add-more link reflects the
        // sections the item already fills.
        validateAddMoreFields()
        binding.deleteButton.isVisible = true
    }

    override fun onLocationCreated(location: Location) {
        updateLocation(location)
    }

    // region Validation

    override fun validateItem() {
        // For example a name of "Cafe" with an empty address gives false, and the post button
        // stays disabled.
        val isNameValid = binding.itemName.text.toString().isNotEmpty()
        val isLocationValid = binding.location.text.toString().isNotEmpty()

        val bothValid = isNameValid && isLocationValid

        with(binding) {
            composerHeader.postButton.isEnabled = bothValid
            composerHeader.updatePostButtonState()
        }
    }

    override fun validateAddMoreFields() {
        // The link stays visible while either optional section is still hidden and disappears once
        // both have been added.
        binding.addMoreFields.isVisible =
            viewModel.isSocialProfilesVisible.not() || viewModel.isTitleDepartmentVisible.not()
    }

    // endregion

    // region UI Updates

    override fun observeLoadingState() {
        // Only Loading and OnIdle change the overlay; any other state leaves it as it was.
        viewModel.loadingState.observe(this) { loadingState ->
            if (loadingState is LoadingState.Loading) {
                showLoading()
            } else if (loadingState is LoadingState.OnIdle) {
                hideLoading()
            }
        }
    }

    override fun hideLoading() {
        binding.loadingView.root.isGone = true
    }

    override fun showLoading() {
        binding.loadingView.root.isVisible = true
    }

    override fun updateImagePreview() {
        val mediaUri = viewModel.mediaUri

        // A null mediaUri hides the preview container instead of loading anything.
        mediaUri?.let {
            binding.itemImage.apply {
                imagePreviewContainer.isVisible = true
                // A uri without a scheme is a local file, so it is loaded by its path
                Glide.with(this@AddPlaceComposerActivity)
                    .load(mediaUri.scheme?.let { mediaUri } ?: mediaUri.path)
                    .into(imagePreview)
            }
        } ?: run {
            binding.itemImage.imagePreviewContainer.isGone = true
        }
    }

    // endregion

    // region Setup: UI

    private fun applyEditTextPrimaryTheme(editText: EditText) {
        // Applies the primary colour as the text highlight and then resets the cursor colour of
        // the same field.
        ThemeUtils.setEditTextHighlightColor(
            editText, ColorHelper.getPrimaryColor()
        )
        ThemeUtils.resetEditTextCursorColor(
            this, editText
        )
    }

    private fun setupUi() {
        applyEditTextPrimaryTheme(binding.itemName)
        applyEditTextPrimaryTheme(binding.itemNotes)
        applyEditTextPrimaryTheme(binding.itemLink)
        applyEditTextPrimaryTheme(binding.contactInfo.email)
        applyEditTextPrimaryTheme(binding.contactInfo.phone)
        applyEditTextPrimaryTheme(binding.titleDepartment.title)
        applyEditTextPrimaryTheme(binding.titleDepartment.department)
        applyEditTextPrimaryTheme(binding.socialLinks.facebook)
        applyEditTextPrimaryTheme(binding.socialLinks.instagram)
        applyEditTextPrimaryTheme(binding.socialLinks.linkedin)
        applyEditTextPrimaryTheme(binding.socialLinks.snapchat)
        applyEditTextPrimaryTheme(binding.socialLinks.twitter)
        applyEditTextPrimaryTheme(binding.socialLinks.youtube)
        applyEditTextPrimaryTheme(binding.socialLinks.tiktok)
        applyEditTextPrimaryTheme(binding.socialLinks.discord)
        applyEditTextPrimaryTheme(binding.location)

        with(binding.composerHeader) {
            closeButton.setOnClickListener { onCloseClicked() }
            title.text = getString(R.string.add_place)
            postButton.text = getString(R.string.add)
            postButton.setOnClickListener { onAddClicked() }
        }

        binding.itemImage.root.setOnClickListener { showGalleryOptions(true) }

        // Only the name and location fields re-run validateItem, because they are the only two the
        // post button depends on.
        nameTextWatcher.apply {
            addEditText(binding.itemName) { validateItem() }
            addEditText(binding.location) { validateItem() }
        }

        binding.contactInfo.apply {
            // Binds the phone field to the country picker so fullNumberWithPlus in onAddClicked
            // joins the chosen country code with the typed number.
            countryPicker.registerCarrierNumberEditText(phone)
        }

        binding.location.apply {
            // With no movement method and no key listener the address cannot be typed; it changes
            // only through updateLocation or edit mode, and taps on the container open the
            // location flow.
            movementMethod = null
            keyListener = null
        }

        binding.itemLocationContainer.setOnClickListener { onLocationClicked() }

        val editIcon = ContextCompat.getDrawable(
            this,
            R.drawable.ic_add_solid
        )
        ThemeUtils.tintResource(
            editIcon,
            ColorHelper.getPrimaryColor()
        )
        binding.addMoreFields.setCompoundDrawablesWithIntrinsicBounds(
            editIcon, null, null, null
        )
        ThemeUtils.setTextColor(binding.addMoreFields, ColorHelper.getPrimaryColor())
        binding.addMoreFields.setOnClickListener { onAddMoreFieldsClicked() }

        // The delete button is only made visible in setListItemContentForEdit.
        binding.deleteButton.setOnClickListener { viewModel.deleteListItem() }
    }

    // endregion

    // region Click Handling

    private fun onAddMoreFieldsClicked() {
        // The two false flags with empty callbacks turn off two options, so the sheet offers
        // social profiles and title and department, each only while it is still hidden.
        val bottomSheetFragment =
            AddMoreFieldsBottomSheetFragment.newInstance(
                false,
                {},
                !viewModel.isSocialProfilesVisible,
                { onAddSocialProfiles() },
                false,
                {},
                !viewModel.isTitleDepartmentVisible,
                { onAddTitleDepartment() }
            )
        bottomSheetFragment.show(supportFragmentManager, bottomSheetFragment.tag)
    }

    /**
     * Otto calls this for each posted RaftLocationSelectedEvent, and the view model fetches the
     * place by its id.
     */
    @Subscribe
    fun onLocationSelected(event: RaftLocationSelectedEvent) {
        viewModel.getLocation(event.placeId)
    }

    private fun onAddSocialProfiles() {
        viewModel.isSocialProfilesVisible = true
        binding.socialLinks.root.isVisible = true
        validateAddMoreFields()
    }

    private fun onAddTitleDepartment() {
        viewModel.isTitleDepartmentVisible = true
        binding.titleDepartment.root.isVisible = true
        validateAddMoreFields()
    }

    private fun updateLocation(
        updatedLocation: Location
    ) {
        // A name the user already typed is kept; with "Home" typed and a place named "Cafe Roma",
        // the name stays "Home" while the address is always replaced.
        if (binding.itemName.text.isNullOrEmpty()) {
            binding.itemName.setText(updatedLocation.name)
        }
        // Setting the text fires the location watcher, so validateItem re-runs and can enable the
        // post button.
        binding.location.setText(updatedLocation.address)
    }

    override fun openGallery() {
        // The picked photo or video comes back through addMediaActivityResult, the same launcher
        // the camera uses.
        ImagePicker.createPickPhotoOrVideoIntent().apply {
            addMediaActivityResult.launch(this)
        }
    }

    override fun openCamera(showVideoOption: Boolean) {
        try {
            ImagePicker.createImageFile(this).also {
                // The return inside the inlined also lambda leaves openCamera entirely, so no
                // intent is launched when the file is missing.
                if (!it.exists()) {
                    ViewUtils.showErrorDialog(this, getString(R.string.oops_default_message))
                    return
                }

                val takePictureIntent = if (showVideoOption) {
                    ImagePicker.createTakePhotoOrVideoIntent(this, it)
                } else {
                    ImagePicker.createTakePhotoIntent(this, it)
                }

                // Saved before launching so the activity result handler can find the captured file
                // by its path.
                currentPhotoPath = it.absolutePath
                addMediaActivityResult.launch(takePictureIntent)
            }
        } catch (e: IOException) {
            e.printStackTrace()
            ViewUtils.showErrorDialog(this, getString(R.string.oops_default_message))
        }
    }

    private fun onAddClicked() {
        // checkForScheme may change the typed link; an empty result is sent as a null url.
        val link = DataUtils.checkForScheme(binding.itemLink.text.toString())

        // Empty optional fields are sent as null, and the name text fills title, addressTitle and
        // addressLine1 alike.
        val body = CreateListItemBody(
            postId = viewModel.contentList?.pk,
            title = binding.itemName.text.toString(),
            description = if (binding.itemNotes.text.isNullOrEmpty().not()) binding.itemNotes.text.toString() else null,
            url = if (link.isNullOrEmpty().not()) link else null,
            imagePk = if (viewModel.isUploadNeeded.not()) viewModel.currentItem?.image?.pk else null,
            videoPk = if (viewModel.isUploadNeeded.not()) viewModel.currentItem?.video?.pk else null,
            addressTitle = binding.itemName.text.toString(),
            email = if (binding.contactInfo.email.text.isNullOrEmpty().not()) binding.contactInfo.email.text.toString() else null,
            phone = if (binding.contactInfo.phone.text.isNullOrEmpty()
                    .not()
            ) binding.contactInfo.countryPicker.fullNumberWithPlus else null,
            personTitle = if (binding.titleDepartment.title.text.isNullOrEmpty()
                    .not()
            ) binding.titleDepartment.title.text.toString() else null,
            department = if (binding.titleDepartment.department.text.isNullOrEmpty()
                    .not()
            ) binding.titleDepartment.department.text.toString() else null,
            type = ListItem.ItemType.LOCATION,
            socialMedia = getSocialMediaHandles(binding.socialLinks),
            googlePlaceId = viewModel.itemLocation?.googlePlaceId,
            addressLine1 = binding.itemName.text.toString(),
        )

        viewModel.processItem(body)
    }

    // endregion
}
