/*
 * Lets the user compose a list item with a name, notes, link, image, contact details, title and
 * department, social links and an address, and sends it as a CreateListItemBody. onCreate inflates
 * the binding, wires every view in setupUi, collects the inherited view model's composer state
 * while the screen is started, observes loading, and then checks for an item to edit. In edit mode
 * setListItemContentForEdit copies the stored values into the fields and opens each optional
 * section that has data. Four visibility flags on the view model record which optional sections
 * are open: the bottom sheet offers only the closed ones, and the Add More Fields button
 * disappears once all four are open. A location chosen through the event bus goes to the view
 * model by place id, and onLocationCreated writes the result into the address fields.
 */
package com.dorralia.raftr.composer

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.core.content.ContextCompat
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
import com.dorralia.raftr.databinding.ActivityAddItemBinding
import com.dorralia.raftr.events.raftinfo.RaftLocationSelectedEvent
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.DataUtils
import com.dorralia.raftr.utils.ThemeUtils
import com.dorralia.raftr.utils.loadUsingSharp
import kotlinx.coroutines.launch

class AddItemComposerActivity : ListItemComposerActivity() {

    /**
     * Assigned first thing in onCreate; any method that reaches it before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var binding: ActivityAddItemBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAddItemBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupUi()
        // repeatOnLifecycle stops collecting when the activity drops below STARTED and starts a
        // fresh collection when it returns, so views are not touched while the screen is stopped.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.composerState.collect { handleComposerState(it) }
            }
        }
        // Runs after setupUi, so if checkEditItem leads to setListItemContentForEdit, the edit
        // header text replaces the "add" text that setupUi sets.
        observeLoadingState()
        checkEditItem()
    }

    /**
     * Each optional section is opened only when at least one of its values is non-empty, and its
     * view model flag is set with it so the bottom sheet stops offering that section.
     */
    override fun setListItemContentForEdit(item: ListItem) {
        with(binding.composerHeader) {
            title.text = getString(R.string.edit_item)
            postButton.text = getString(R.string.done)
        }

        // Initialize the image features
        if (item.image != null || item.video != null) {
            // The image URL takes priority over the video thumbnail. A null URL shows no image.
            val url = if (item.image != null) item.image?.url else item.video?.thumbnail?.url
            // Example: image is null and the video has a thumbnail, so the thumbnail URL becomes
            // the media URI.
            url?.let { viewModel.setMediaUri(Uri.parse(it)) }

            with(binding.itemImage) {
                imagePreviewContainer.visibility = View.VISIBLE
                loadUsingSharp(
                    url,
                    imagePreview,
                    R.dimen.sharp_feed_raft_image,
                    this@AddItemComposerActivity
                )
            }
        }

        binding.itemName.setText(item.title)
        // All fields are optional therefore check all entries for null
        if (!item.description.isNullOrEmpty()) {
            binding.itemNotes.setText(item.description)
        }
        if (!item.url.isNullOrEmpty()) {
            binding.itemLink.setText(item.url)
        }
        with(binding.contactInfo) {
            // Email alone or phone alone is enough to open the contact section.
            if (!item.email.isNullOrEmpty()) {
                root.visibility = View.VISIBLE
                viewModel.isContactInfoVisible = true
                email.setText(item.email)
            }

            if (!item.phone.isNullOrEmpty()) {
                root.visibility = View.VISIBLE
                viewModel.isContactInfoVisible = true
                countryPicker.fullNumber = item.phone
            }
        }
        with(binding.titleDepartment) {
            if (!item.personTitle.isNullOrEmpty()) {
                root.visibility = View.VISIBLE
                viewModel.isTitleDepartmentVisible = true
                title.setText(item.personTitle)
            }

            if (!item.department.isNullOrEmpty()) {
                root.visibility = View.VISIBLE
                viewModel.isTitleDepartmentVisible = true
                department.setText(item.department)
            }
        }

        if (item.socialMedia != null) {
            with(binding.socialLinks) {
                setSocialLinksEditText(root, facebook, item.socialMedia.facebook)
                setSocialLinksEditText(root, instagram, item.socialMedia.instagram)
                setSocialLinksEditText(root, linkedin, item.socialMedia.linkedin)
                setSocialLinksEditText(root, snapchat, item.socialMedia.snapchat)
                setSocialLinksEditText(root, twitter, item.socialMedia.twitter)
                setSocialLinksEditText(root, youtube, item.socialMedia.youtube)
                setSocialLinksEditText(root, discord, item.socialMedia.discord)
                setSocialLinksEditText(root, tiktok, item.socialMedia.tiktok)
            }
        }

        if (item.address != null) {
            with(binding.address) {
                // The stored addressTitle wins over the address's own name. Example: addressTitle
                // null and name "Harbour" gives "Harbour"; both null gives an empty field.
                locationName.setText(item.addressTitle ?: item.address.name ?: "")

                if (!item.address.address.isNullOrEmpty()) {
                    root.visibility = View.VISIBLE
                    viewModel.isAddressVisible = true
                    location.setText(item.address.address)
                }
                // Stored even when the address text is empty and the section stays hidden, so
                // onAddClicked still sends this location's googlePlaceId.
                viewModel.itemLocation = item.address
            }

        }

        // Must run after the flags above are set so the button reflects the sections this item
        // opened.
        validateAddMoreFields()
        // Nothing in setupUi changes the delete button's visibility; this is the only place it is
        // shown.
        binding.deleteButton.visibility = View.VISIBLE
    }

    override fun validateItem() {
        // Only emptiness is checked, so a name of a single space counts as valid.
        val isValid = binding.itemName.text.toString().isNotEmpty()
        binding.composerHeader.postButton.isEnabled = isValid
        // Called after isEnabled changes so the header can restyle the button for the new state.
        binding.composerHeader.updatePostButtonState()
    }

    override fun validateAddMoreFields() {
        val isContactInfoVisible = viewModel.isContactInfoVisible
        val isSocialProfilesVisible = viewModel.isSocialProfilesVisible
        val isAddressVisible = viewModel.isAddressVisible
        val isTitleDepartmentVisible = viewModel.isTitleDepartmentVisible
        // Hidden only when all four flags are true. Example: contact, social and address open but
        // title/department closed leaves the button visible.
        binding.addMoreFields.visibility =
            if (isContactInfoVisible &&
                isSocialProfilesVisible &&
                isAddressVisible &&
                isTitleDepartmentVisible
            ) {
                View.GONE
            } else {
                View.VISIBLE
            }
    }

    override fun observeLoadingState() {
        // Observed with this activity as lifecycle owner; states other than Loading and OnIdle
        // leave the overlay as it is.
        viewModel.loadingState.observe(this) {
            when (it) {
                is LoadingState.Loading -> showLoading()

                is LoadingState.OnIdle -> hideLoading()
                else -> {}
            }
        }
    }

    override fun hideLoading() {
        binding.loadingView.root.visibility = View.GONE
    }

    override fun showLoading() {
        binding.loadingView.root.visibility = View.VISIBLE
    }

    override fun updateImagePreview() {
        val mediaUri = viewModel.mediaUri
        if (mediaUri != null) {
            binding.itemImage.imagePreviewContainer.visibility = View.VISIBLE

            // A URI without a scheme is treated as a plain file path and its path string is given
            // to Glide; a URI with a scheme is passed as is.
            Glide.with(this)
                .load(if (mediaUri.scheme == null) mediaUri.path else mediaUri)
                .into(binding.itemImage.imagePreview)
        } else {
            binding.itemImage.imagePreviewContainer.visibility = View.GONE
        }
    }

    /**
     * Applies the primary color as the text highlight and resets the cursor color for one field.
     */
    private fun applyEditTextPrimaryTheme(editText: EditText) {
        ThemeUtils.setEditTextHighlightColor(editText, ColorHelper.getPrimaryColor())
        ThemeUtils.resetEditTextCursorColor(this, editText)
    }

    private fun setupUi() {
        // Theme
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
        applyEditTextPrimaryTheme(binding.address.locationName)
        applyEditTextPrimaryTheme(binding.address.location)

        // Composer header
        with(binding.composerHeader) {
            closeButton.setOnClickListener { onCloseClicked() }
            title.setText(R.string.add_item)
            postButton.setText(R.string.add)
            postButton.setOnClickListener { onAddClicked() }
        }

        // Add Image button
        binding.itemImage.root.setOnClickListener { showGalleryOptions() }

        // Listener for name
        nameTextWatcher.addEditText(binding.itemName) { validateItem() }

        // Contact Info
        with(binding.contactInfo) {
            // Links the phone field to the country picker; edit mode fills the number through the
            // picker, and onAddClicked reads it back from the picker.
            countryPicker.registerCarrierNumberEditText(phone)
        }

        // Address
        with(binding.address) {
            // With no movement method and no key listener the address text cannot be typed into;
            // it changes only through updateLocation or edit mode, and taps go to
            // locationClickable.
            location.movementMethod = null
            location.keyListener = null
            locationClickable.setOnClickListener {
                onLocationClicked()
            }
        }

        // Add More Fields button
        val drawable =
            ContextCompat.getDrawable(this, R.drawable.ic_add_solid)
        ThemeUtils.tintResource(drawable, ColorHelper.getPrimaryColor())
        binding.addMoreFields.setCompoundDrawablesWithIntrinsicBounds(
            drawable,
            null,
            null,
            null
        )
        ThemeUtils.setTextColor(binding.addMoreFields, ColorHelper.getPrimaryColor())
        binding.addMoreFields.setOnClickListener { onAddMoreFieldsClicked() }

        // Delete button
        binding.deleteButton.setOnClickListener {
            viewModel.deleteListItem()
        }
    }

    /**
     * Each option is offered only while its section is closed; the callbacks are passed as
     * function references and run when the user picks them.
     */
    private fun onAddMoreFieldsClicked() {
        // Create and show the bottom sheet fragment
        val bottomSheetFragment = AddMoreFieldsBottomSheetFragment.newInstance(
            showAddContactInfoOption = viewModel.isContactInfoVisible.not(),
            onAddContactInfo = ::onAddContactInfo,
            showAddSocialProfilesOption = viewModel.isSocialProfilesVisible.not(),
            onAddSocialProfiles = ::onAddSocialProfiles,
            showAddAddressOption = viewModel.isAddressVisible.not(),
            onAddAddress = ::onAddAddress,
            showAddTitleDepartmentOption = viewModel.isTitleDepartmentVisible.not(),
            onAddTitleDepartment = ::onAddTitleDepartment
        )
        bottomSheetFragment.show(
            supportFragmentManager,
            bottomSheetFragment.tag
        )
    }

    /**
     * Each of the four add handlers follows the same order: set the flag, show the section, then
     * revalidate the button, which needs the flag set first.
     */
    private fun onAddContactInfo() {
        viewModel.isContactInfoVisible = true
        binding.contactInfo.root.visibility = View.VISIBLE
        validateAddMoreFields()
    }

    private fun onAddSocialProfiles() {
        viewModel.isSocialProfilesVisible = true
        binding.socialLinks.root.visibility = View.VISIBLE
        validateAddMoreFields()
    }

    private fun onAddAddress() {
        viewModel.isAddressVisible = true
        binding.address.root.visibility = View.VISIBLE
        validateAddMoreFields()
    }

    private fun onAddTitleDepartment() {
        viewModel.isTitleDepartmentVisible = true
        binding.titleDepartment.root.visibility = View.VISIBLE
        validateAddMoreFields()
    }

    /**
     * Receives RaftLocationSelectedEvent from the Otto bus and hands its place id to the view
     * model to look up.
     */
    @Subscribe
    fun onLocationSelected(event: RaftLocationSelectedEvent) {
        viewModel.getLocation(event.placeId)
    }

    override fun onLocationCreated(location: Location) {
        updateLocation(location)
    }

    /**
     * The name is filled only when the user has left it empty, while the address line is always
     * replaced. Example: name "Office" typed, then picking a place keeps "Office" and replaces the
     * address.
     */
    private fun updateLocation(updatedLocation: Location) {
        with(binding.address.locationName) {
            if (text.isNullOrEmpty()) {
                setText(updatedLocation.name)
            }
        }
        binding.address.location.setText(updatedLocation.address)
    }

    private fun onAddClicked() {
        // Construct the bodies for API
        val url = DataUtils.checkForScheme(binding.itemLink.text.toString())
        val contentListPk = viewModel.contentList?.pk
        val title = binding.itemName.text.toString()
        val description =
            if (!binding.itemNotes.text.isNullOrEmpty()) binding.itemNotes.text.toString() else null
        // An empty link after checkForScheme is sent as null rather than as an empty string.
        val mUrl = if (!url.isNullOrEmpty()) url else null

        // Only include existing pk's for associated pictures
        val imageFileId = if (!viewModel.isUploadNeeded) {
            viewModel.currentItem?.image?.pk
        } else {
            null
        }

        val videoFileId = if (!viewModel.isUploadNeeded) {
            viewModel.currentItem?.video?.pk
        } else {
            null
        }

        // The email title is the same text as the item name.
        val emailName = binding.itemName.text.toString()
        val email = if (!binding.contactInfo.email.text.isNullOrEmpty()) {
            binding.contactInfo.email.text.toString()
        } else {
            null
        }
        // Whether a phone is sent depends on the phone field's text, but the value sent is the
        // picker's full number with the plus sign.
        val phone = if (!binding.contactInfo.phone.text.isNullOrEmpty()) {
            binding.contactInfo.countryPicker.fullNumberWithPlus
        } else {
            null
        }
        val personTitle =
            if (!binding.titleDepartment.title.text.isNullOrEmpty()) binding.titleDepartment.title.text.toString() else null
        val department =
            if (!binding.titleDepartment.department.text.isNullOrEmpty()) binding.titleDepartment.department.text.toString() else null
        val itemType = ListItem.ItemType.ITEM

        val socialLinks = binding.socialLinks
        val social = getSocialMediaHandles(socialLinks)

        // The place id comes only from viewModel.itemLocation, which edit mode assigns from the
        // stored address.
        val googlePlaceId = viewModel.itemLocation?.googlePlaceId
        val addressName = if (binding.address.locationName.text.isNullOrEmpty().not()) {
            binding.address.locationName.text.toString()
        } else {
            null
        }

        // Optional fields left empty arrive here as null, so only values the user entered are set
        // in the body.
        val addItemBody = CreateListItemBody(
            id = contentListPk,
            title = title,
            description = description,
            url = mUrl,
            imageFileId = imageFileId,
            videoFileId = videoFileId,
            titleForEmail = emailName,
            email = email,
            phone = phone,
            personTitle = personTitle,
            department = department,
            itemType = itemType,
            socialMedia = social,
            googlePlaceId = googlePlaceId,
            addressTitle = addressName
        )
        // Send the item
        viewModel.processItem(addItemBody)
    }
}
