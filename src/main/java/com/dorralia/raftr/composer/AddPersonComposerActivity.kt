/*
 * Composes a person entry for a content list in one of two forms: a free-form person with name,
 * prefix, image and optional field groups, or a reference to an existing user picked from a
 * searchable list. All state lives in the inherited viewModel, and the views are driven through
 * the binding. onCreate picks the mode, and fetching a profile leads to onGetProfileSuccess, which
 * swaps in the selected-user screen. viewModel.selectedProfile then decides both whether
 * validateItem checks the name and which body onAddClicked sends. Four visibility flags in the
 * viewModel track the optional field groups, and validateAddMoreFields reads them.
 */
package com.dorralia.raftr.composer

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.squareup.otto.Subscribe
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.ListItem
import com.dorralia.raftr.api.entities.Location
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.body.CreateListItemBody
import com.dorralia.raftr.base.LoadingState
import com.dorralia.raftr.composer.list.AddMoreFieldsBottomSheetFragment
import com.dorralia.raftr.composer.list.ExistingPersonListItemAdapter
import com.dorralia.raftr.composer.list.PersonListItemAdapter
import com.dorralia.raftr.composer.list.PrefixSelectorBottomSheetFragment
import com.dorralia.raftr.databinding.ActivityAddPersonBinding
import com.dorralia.raftr.events.raftinfo.RaftLocationSelectedEvent
import com.dorralia.raftr.profile.adapter.UserDetailsAdapter
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.IntentUtils
import com.dorralia.raftr.utils.ThemeUtils
import com.dorralia.raftr.utils.loadUsingSharp
import com.dorralia.raftr.views.EndlessNestedScrollViewScrollListener
import kotlinx.coroutines.launch

class AddPersonComposerActivity : ListItemComposerActivity() {

    /**
     * Backs the horizontal usersList used when the search query is empty; onGetUsersSuccess
     * rebuilds it on each call and onGetUsersNextPageSuccess feeds later pages into it.
     */
    private var usersAdapter: PersonListItemAdapter? = null
    /**
     * Backs the vertical search-result list used when the query is non-empty; like usersAdapter,
     * it is rebuilt on each first-page result.
     */
    private var existingUsersAdapter: ExistingPersonListItemAdapter? = null

    /**
     * Assigned in onCreate before anything else touches a view, so every other method may rely on
     * it being initialised.
     */
    private lateinit var binding: ActivityAddPersonBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAddPersonBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Collects composer state only while the activity is at least STARTED; repeatOnLifecycle
        // cancels collection on stop and restarts it on the next start.
        lifecycleScope.launch {
            lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.composerState.collect { handleComposerState(it) }
            }
        }
        observeLoadingState()

        // The community pk comes from the stored own profile and is set before the mode is chosen,
        // ahead of any user search or profile fetch this activity starts.
        viewModel.setCommunityPk(sharedPreferences.ownProfile.activeCommunity.pk)

        setUpCommonComponents()

        // Base UI is set up only when the extra is present and equals BASE_MODE. A missing extra,
        // SELECT_MODE or any other value falls to the else branch, which fetches the profile only
        // if SELECTED_PROFILE_PK is present; with neither extra, no base listeners are registered
        // and no profile is fetched.
        if (intent.hasExtra(ADD_PERSON_MODE)
            && intent.getIntExtra(ADD_PERSON_MODE, BASE_MODE) == BASE_MODE) {
            setUpBaseUi()
        } else {
            val profilePk = intent.getStringExtra(SELECTED_PROFILE_PK)
            profilePk?.let {
                viewModel.getProfile(profilePk)
            }
        }

        checkEditItem()
    }

    /**
     * Fills the form from an item being edited. A null contentObject means a free-form person, and
     * every field is copied back. Otherwise the item refers to a user, and only the post button is
     * enabled here.
     */
    override fun setListItemContentForEdit(item: ListItem) {
        binding.composerHeader.title.text = getString(R.string.edit_person)
        binding.composerHeader.postButton.text = getString(R.string.done)
        binding.deleteButton.visibility = View.VISIBLE

        // Set user UI
        if (item.contentObject == null) {
            binding.addPerson.addPersonHeader.visibility = View.GONE
            binding.addPerson.editItemImage.root.visibility = View.VISIBLE

            // The image URL wins over the video thumbnail. For example, an item with no image but
            // a video thumbnail previews the thumbnail, and that URL becomes viewModel.mediaUri,
            // which updateImagePreview reads later.
            if (item.image != null || item.video != null) {
                val url = if (item.image != null) item.image?.url
                    else item.video?.thumbnail?.url
                url?.let { viewModel.mediaUri = Uri.parse(it) }
                binding.addPerson.editItemImage.imagePreviewContainer.visibility = View.VISIBLE
                loadUsingSharp(
                    url,
                    binding.addPerson.editItemImage.imagePreview,
                    R.dimen.sharp_feed_raft_image,
                    this
                )
            }

            binding.addPerson.itemName.setText(item.title)

            if (!item.prefix.isNullOrEmpty()) {
                binding.addPerson.itemPrefix.setText(item.prefix)
            }

            // Either email or phone alone reveals the contact group, and each sets the same flag
            // so validateAddMoreFields counts the group as shown.
            if (!item.email.isNullOrEmpty()) {
                binding.addPerson.contactInfo.root.visibility = View.VISIBLE
                viewModel.isContactInfoVisible = true
                binding.addPerson.contactInfo.email.setText(item.email)
            }

            if (!item.phone.isNullOrEmpty()) {
                binding.addPerson.contactInfo.root.visibility = View.VISIBLE
                viewModel.isContactInfoVisible = true
                // The stored phone goes in as the picker's full number, so the picker splits off
                // the country code itself rather than the raw text landing in the phone field.
                binding.addPerson.contactInfo.countryPicker.fullNumber = item.phone
            }

            if (!item.personTitle.isNullOrEmpty()) {
                binding.addPerson.titleDepartment.root.visibility = View.VISIBLE
                viewModel.isTitleDepartmentVisible = true
                binding.addPerson.titleDepartment.title.setText(item.personTitle)
            }

            if (!item.department.isNullOrEmpty()) {
                binding.addPerson.titleDepartment.root.visibility = View.VISIBLE
                viewModel.isTitleDepartmentVisible = true
                binding.addPerson.titleDepartment.department.setText(item.department)
            }

            // Each handle is passed together with the shared social-links container and its own
            // field.
            item.socialMedia?.let { socialMediaHandles ->
                setSocialLinksEditText(binding.addPerson.socialLinks.root, binding.addPerson.socialLinks.facebook, socialMediaHandles.facebook)
                setSocialLinksEditText(binding.addPerson.socialLinks.root, binding.addPerson.socialLinks.instagram, socialMediaHandles.instagram)
                setSocialLinksEditText(binding.addPerson.socialLinks.root, binding.addPerson.socialLinks.linkedin, socialMediaHandles.linkedin)
                setSocialLinksEditText(binding.addPerson.socialLinks.root, binding.addPerson.socialLinks.snapchat, socialMediaHandles.snapchat)
                setSocialLinksEditText(binding.addPerson.socialLinks.root, binding.addPerson.socialLinks.twitter, socialMediaHandles.twitter)
                setSocialLinksEditText(binding.addPerson.socialLinks.root, binding.addPerson.socialLinks.youtube, socialMediaHandles.youtube)
                setSocialLinksEditText(binding.addPerson.socialLinks.root, binding.addPerson.socialLinks.discord, socialMediaHandles.discord)
                setSocialLinksEditText(binding.addPerson.socialLinks.root, binding.addPerson.socialLinks.tiktok, socialMediaHandles.tiktok)
            }

            // The location name prefers the item's addressTitle, then the place name, then an
            // empty string.
            item.address?.let { addr ->
                binding.addPerson.address.locationName.setText(item.addressTitle ?: addr.name ?: "")

                // The address group is revealed only for a non-empty address, but the location is
                // still stored in the viewModel, so onAddClicked sends its place id even when the
                // group stays hidden.
                if (!addr.address.isNullOrEmpty()) {
                    binding.addPerson.address.root.visibility = View.VISIBLE
                    viewModel.isAddressVisible = true
                    binding.addPerson.address.location.setText(addr.address)
                }

                viewModel.setItemLocation(addr)
            }

            validateAddMoreFields()
        } else {
            // Set existing user UI
            binding.composerHeader.postButton.isEnabled = true
            binding.composerHeader.updatePostButtonState()
        }
    }

    /**
     * Checks the name only in free-form mode; once a profile is selected, setUpSelectUI has
     * already enabled the button. The check is not trimmed, so "" disables posting while a single
     * space enables it.
     */
    override fun validateItem() {
        if (viewModel.selectedProfile == null) {
            val nameText = binding.addPerson.itemName.text.toString()

            binding.composerHeader.postButton.isEnabled = nameText.isNotEmpty()
            binding.composerHeader.updatePostButtonState()
        }
    }

    /**
     * Hides the control only when all four groups are shown. For example, with contact info and
     * address visible but title/department hidden, it stays visible.
     */
    override fun validateAddMoreFields() {
        val addMoreVisibility =
            if (viewModel.isContactInfoVisible && viewModel.isSocialProfilesVisible
                && viewModel.isAddressVisible && viewModel.isTitleDepartmentVisible)
                View.GONE
            else View.VISIBLE

        binding.addPerson.addMoreFields.visibility = addMoreVisibility
    }

    /**
     * Maps the two loading states onto the full-screen loading overlay.
     */
    override fun observeLoadingState() {
        viewModel.loadingState.observe(this) {
            when (it) {
                is LoadingState.Loading -> {
                    showLoading()
                }
                is LoadingState.OnIdle -> {
                    hideLoading()
                }
            }
        }
    }

    override fun hideLoading() {
        binding.loadingView.root.visibility = View.GONE
    }

    override fun showLoading() {
        binding.loadingView.root.visibility = View.VISIBLE
    }

    /**
     * The preview container is chosen by whether an item is being edited. A URI without a scheme,
     * such as one parsed from a bare file path like "/storage/x.jpg", is loaded by its path
     * string; other URIs load as-is. With no media, the matching container is hidden.
     */
    override fun updateImagePreview() {
        when {
            viewModel.mediaUri != null -> {
                val uri = viewModel.mediaUri

                if (viewModel.currentItem != null) {
                    binding.addPerson.editItemImage.apply {
                        imagePreviewContainer.visibility = View.VISIBLE
                        Glide.with(this@AddPersonComposerActivity)
                            .load(if (uri?.scheme == null) uri?.path else uri)
                            .into(imagePreview);
                    }
                } else {
                    binding.addPerson.itemImage.apply {
                        imagePreviewContainer.visibility = View.VISIBLE
                        Glide.with(this@AddPersonComposerActivity)
                            .load(if (uri?.scheme == null) uri?.path else uri)
                            .into(imagePreview);
                    }
                }
            }
            else -> {
                if (viewModel.currentItem != null)
                    binding.addPerson.editItemImage.imagePreviewContainer.visibility = View.GONE
                else
                    binding.addPerson.itemImage.imagePreviewContainer.visibility = View.GONE
            }
        }
    }

    /**
     * Applies the primary colour to an edit text's highlight and resets its cursor colour.
     */
    private fun applyEditTextPrimaryTheme(editText: EditText) {
        ThemeUtils.setEditTextHighlightColor(editText, ColorHelper.primaryColor)
        ThemeUtils.resetEditTextCursorColor(this, editText)
    }

    /**
     * Sets the add-mode labels and handlers. setListItemContentForEdit overwrites the labels when
     * editing, and the delete button is wired here but only made visible in edit mode.
     */
    private fun setUpCommonComponents() {
        binding.composerHeader.closeButton.setOnClickListener { onCloseClicked() }
        binding.composerHeader.title.text = getString(R.string.add_person)
        binding.composerHeader.postButton.text = getString(R.string.add)
        binding.composerHeader.postButton.setOnClickListener { onAddClicked() }
        binding.deleteButton.setOnClickListener { viewModel.deleteListItem() }
    }

    /**
     * Runs only in base mode, so in select mode none of these themes, search callbacks, watchers
     * or pickers are installed.
     */
    private fun setUpBaseUi() {
        // Theme color
        applyEditTextPrimaryTheme(binding.addPerson.itemName)
        applyEditTextPrimaryTheme(binding.addPerson.contactInfo.email)
        applyEditTextPrimaryTheme(binding.addPerson.contactInfo.phone)
        applyEditTextPrimaryTheme(binding.addPerson.titleDepartment.title)
        applyEditTextPrimaryTheme(binding.addPerson.titleDepartment.department)
        applyEditTextPrimaryTheme(binding.addPerson.socialLinks.facebook)
        applyEditTextPrimaryTheme(binding.addPerson.socialLinks.instagram)
        applyEditTextPrimaryTheme(binding.addPerson.socialLinks.linkedin)
        applyEditTextPrimaryTheme(binding.addPerson.socialLinks.snapchat)
        applyEditTextPrimaryTheme(binding.addPerson.socialLinks.twitter)
        applyEditTextPrimaryTheme(binding.addPerson.socialLinks.youtube)
        applyEditTextPrimaryTheme(binding.addPerson.socialLinks.tiktok)
        applyEditTextPrimaryTheme(binding.addPerson.socialLinks.discord)
        applyEditTextPrimaryTheme(binding.addPerson.address.locationName)
        applyEditTextPrimaryTheme(binding.addPerson.address.location)

        // Each search stores the query before refetching, because onGetUsersSuccess reads the
        // query to decide which list to show.
        binding.addPerson.search.setSearchCallback { searchString ->
            viewModel.setUsersQuery(searchString)
            viewModel.getRaftrUsers()
        }
        // The form comes back only when the search loses focus while empty; at that point the
        // endless-scroll listener installed for search results is removed from the outer scroll
        // view. Any other focus change hides the form.
        binding.addPerson.search.setFocusCallback { hasFocus ->
            if (!hasFocus && binding.addPerson.search.text.length <= 0) {
                binding.addPerson.titleAndImageContainer.visibility = View.VISIBLE
                binding.addPerson.itemContainer.visibility = View.VISIBLE
                binding.scroll.setOnScrollChangeListener(null as NestedScrollView.OnScrollChangeListener?)
            } else {
                binding.addPerson.titleAndImageContainer.visibility = View.GONE
                binding.addPerson.itemContainer.visibility = View.GONE
            }
        }
        binding.addPerson.itemImage.root.setOnClickListener { showGalleryOptions() }
        // hideableComponents stay visible only while the name is empty, so typing a name hides
        // them. Each change then revalidates the post button.
        nameTextWatcher
            .addEditText(binding.addPerson.itemName) {
                binding.addPerson.hideableComponents.visibility = if (
                    it.isNullOrEmpty()) View.VISIBLE else View.GONE

                validateItem()
            }
        binding.addPerson.prefixContainer.setOnClickListener { onPrefixClicked() }
        // Linking the phone field to the country picker is what lets onAddClicked read
        // fullNumberWithPlus with the country code included.
        binding.addPerson.contactInfo.countryPicker.registerCarrierNumberEditText(
            binding.addPerson.contactInfo.phone)
        // Removing the movement method and key listener makes the field display-only; taps reach
        // onLocationClicked through locationClickable.
        binding.addPerson.address.location.movementMethod = null
        binding.addPerson.address.location.keyListener = null
        binding.addPerson.address.locationClickable.setOnClickListener { onLocationClicked() }

        val addMoreDrawable = ContextCompat.getDrawable(this, R.drawable.ic_add_solid)
        ThemeUtils.tintResource(addMoreDrawable, ColorHelper.primaryColor)
        binding.addPerson.addMoreFields.setCompoundDrawablesWithIntrinsicBounds(addMoreDrawable, null, null, null)
        ThemeUtils.setTextColor(binding.addPerson.addMoreFields, ColorHelper.primaryColor)
        binding.addPerson.addMoreFields.setOnClickListener { onAddMoreFieldsClicked() }
    }

    /**
     * Storing selectedProfile first is what makes validateItem skip the name check and makes
     * onAddClicked build a profile body. When an item is being edited, its description prefills
     * the notes.
     */
    private fun setUpSelectUI(profile: Profile) {
        viewModel.selectedProfile = profile

        binding.addPerson.root.visibility = View.GONE
        binding.addExistingPerson.root.visibility = View.VISIBLE
        binding.composerHeader.postButton.isEnabled = true
        binding.composerHeader.updatePostButtonState()
        applyEditTextPrimaryTheme(binding.addExistingPerson.itemNotes)
        loadUsingSharp(
            profile.profileImage.url,
            binding.addExistingPerson.imagePreview,
            R.dimen.sharp_feed_raft_image,
            this
        )
        binding.addExistingPerson.name.text = profile.name

        val detailsAdapter = UserDetailsAdapter(profile) { phone ->
            onPhoneClicked(phone)
        }
        detailsAdapter.updateList(profile)
        binding.addExistingPerson.detailsList.adapter = detailsAdapter

        viewModel.currentItem?.let {
            binding.addExistingPerson.itemNotes.setText(it.description)
        }
    }

    private fun onPhoneClicked(phone: String) {
        startActivity(IntentUtils.getPhoneIntent(phone))
    }

    /**
     * Each option shows a check only when the stored prefix equals that option's localized string,
     * and None is checked when the prefix is null or empty. For example, a stored dean string
     * checks only Dean, while a prefix matching no option checks nothing.
     */
    private fun onPrefixClicked() {
        val prefixSelectorBottomSheetFragment = PrefixSelectorBottomSheetFragment.newInstance(
            isNoneCheckVisible = viewModel.prefix.isNullOrEmpty(),
            callbackNone = { setPrefix(null) },
            isAttyCheckVisible = viewModel.prefix.isNullOrEmpty().not()
                    && viewModel.prefix == getString(R.string.atty),
            callbackAtty = { setPrefix(getString(R.string.atty)) },
            isDeanCheckVisible = viewModel.prefix.isNullOrEmpty().not()
                    && viewModel.prefix == getString(R.string.dean),
            callbackDean = { setPrefix(getString(R.string.dean)) },
            isProfCheckVisible = viewModel.prefix.isNullOrEmpty().not()
                    && viewModel.prefix == getString(R.string.prof),
            callbackProf = { setPrefix(getString(R.string.prof)) },
            isMisterCheckVisible = viewModel.prefix.isNullOrEmpty().not()
                    && viewModel.prefix == getString(R.string.mister),
            callbackMister = { setPrefix(getString(R.string.mister)) },
            isMistersCheckVisible = viewModel.prefix.isNullOrEmpty().not()
                    && viewModel.prefix == getString(R.string.misters),
            callbackMisters = { setPrefix(getString(R.string.misters)) },
            isMissCheckVisible = viewModel.prefix.isNullOrEmpty().not()
                    && viewModel.prefix == getString(R.string.miss),
            callbackMiss = { setPrefix(getString(R.string.miss)) }
        )
        prefixSelectorBottomSheetFragment.show(supportFragmentManager, prefixSelectorBottomSheetFragment.tag)
    }

    /**
     * Choosing None shows the localized "none" text but stores null, so the created item carries
     * no prefix.
     */
    private fun setPrefix(prefix: String?) {
        if (prefix != null) {
            binding.addPerson.itemPrefix.setText(prefix)
            viewModel.prefix = prefix
        } else {
            binding.addPerson.itemPrefix.setText(getString(R.string.none))
            viewModel.prefix = null
        }
    }

    /**
     * Offers only the groups still hidden; each callback reveals its group.
     */
    private fun onAddMoreFieldsClicked() {
        val addMoreFieldsBottomSheetFragment = AddMoreFieldsBottomSheetFragment.newInstance(
            showAddContactInfoOption = viewModel.isContactInfoVisible.not(),
            onAddContactInfo = { onAddContactInfo() },
            showAddSocialProfilesOption = viewModel.isSocialProfilesVisible.not(),
            onAddSocialProfiles = { onAddSocialProfiles() },
            showAddAddressOption = viewModel.isAddressVisible.not(),
            onAddAddress = { onAddAddress() },
            showAddTitleDepartmentOption = viewModel.isTitleDepartmentVisible.not(),
            onAddTitleDepartment = { onAddTitleDepartment() }
        )
        addMoreFieldsBottomSheetFragment.show(supportFragmentManager, addMoreFieldsBottomSheetFragment.tag)
    }

    /**
     * The flag is set before validateAddMoreFields runs because that method reads the flags. The
     * three methods below follow the same order.
     */
    private fun onAddContactInfo() {
        viewModel.isContactInfoVisible = true
        binding.addPerson.contactInfo.root.visibility = View.VISIBLE
        validateAddMoreFields()
    }

    private fun onAddSocialProfiles() {
        viewModel.isSocialProfilesVisible = true
        binding.addPerson.socialLinks.root.visibility = View.VISIBLE
        validateAddMoreFields()
    }

    private fun onAddAddress() {
        viewModel.isAddressVisible = true
        binding.addPerson.address.root.visibility = View.VISIBLE
        validateAddMoreFields()
    }

    private fun onAddTitleDepartment() {
        viewModel.isTitleDepartmentVisible = true
        binding.addPerson.titleDepartment.root.visibility = View.VISIBLE
        validateAddMoreFields()
    }

    /**
     * Receives the location-selected event through the Otto bus and hands its place id to the
     * viewModel to resolve.
     */
    @Subscribe
    fun onLocationSelected(event: RaftLocationSelectedEvent) {
        viewModel.getLocation(event.placeId)
    }

    override fun onLocationCreated(location: Location) {
        updateLocation(location)
    }

    /**
     * Keeps any name the user already typed and fills it only when empty; the address text is
     * always replaced.
     */
    private fun updateLocation(updatedLocation: Location) {
        binding.addPerson.address.apply {
            if (locationName.text.isNullOrEmpty())
                locationName.setText(updatedLocation.name)
            location.setText(updatedLocation.address)
        }
    }

    override fun fetchInitialUsers() {
        viewModel.getRaftrUsers()
    }

    /**
     * A non-empty query shows results in the vertical list and pages through the outer
     * NestedScrollView's endless-scroll listener. An empty query shows the horizontal list, which
     * pages through its own scroll listener. Tapping an entry in either list fetches that user's
     * profile.
     */
    override fun onGetUsersSuccess(users: List<Profile>) {
        if (viewModel.usersQuery.isNullOrEmpty().not()) {
            binding.addPerson.apply {
                usersList.visibility = View.GONE
                verticalUsersList.visibility = View.VISIBLE

                existingUsersAdapter = ExistingPersonListItemAdapter { user ->
                    viewModel.getProfile(user.pk.toString())
                }
                existingUsersAdapter?.updateList(users)

                binding.scroll.setOnScrollChangeListener(object : EndlessNestedScrollViewScrollListener() {
                    override fun onLoadMore() {
                        viewModel.getRaftrUsersNextPage()
                    }
                })

                verticalUsersList.adapter = existingUsersAdapter
            }
        } else {
            binding.addPerson.apply {
                usersList.visibility = View.VISIBLE
                verticalUsersList.visibility = View.GONE

                usersAdapter = PersonListItemAdapter { user ->
                    viewModel.getProfile(user.pk.toString())
                }
                usersAdapter?.updateList(users)

                val layoutManager = usersList.layoutManager
                // Loads the next page once the end of the horizontal list is reached
                usersList.clearOnScrollListeners()
                usersList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                        val linearLayoutManager = layoutManager as? LinearLayoutManager ?: return
                        // Fires only on rightward scrolls once the last item is visible. For
                        // example, with 20 items and position 19 visible, scrolling right requests
                        // a page; it can fire again on every further scroll event at the end.
                        if (dx > 0 && linearLayoutManager.findLastVisibleItemPosition()
                            >= linearLayoutManager.itemCount - 1) {
                            viewModel.getRaftrUsersNextPage()
                        }
                    }
                })

                usersList.adapter = usersAdapter
            }
        }
    }

    /**
     * Routes a page by the same query test as onGetUsersSuccess, so it reaches whichever adapter
     * that call built.
     */
    override fun onGetUsersNextPageSuccess(users: List<Profile>) {
        if (viewModel.usersQuery.isNullOrEmpty().not()) existingUsersAdapter?.updateList(users)
        else usersAdapter?.updateList(users)
    }

    /**
     * Switches to the selected-user screen only if the fetch left a profile in the viewModel.
     */
    override fun onGetProfileSuccess() {
        viewModel.selectedProfile?.let { setUpSelectUI(it) }
    }

    /**
     * A selected profile yields a body with the trip, the profile pk and the notes, or null for
     * empty notes. Otherwise a free-form body is built. Existing image and video ids are reused
     * only when no upload is needed, each empty text field becomes null, and the phone is sent
     * with its country code only when the phone field has text.
     */
    private fun onAddClicked() {
        val createListBody: CreateListItemBody = viewModel.selectedProfile?.let {
            binding.addExistingPerson.run {
                CreateListItemBody(
                    tripId = viewModel.contentList?.pk,
                    profileId = viewModel.selectedProfile?.pk,
                    description = itemNotes.text.isNullOrEmpty()
                        .let { if (it) null else itemNotes.text.toString() }
                )
            }
        } ?: binding.addPerson.run {
            val socialMediaHandles = getSocialMediaHandles(socialLinks)

            CreateListItemBody(
                tripId = viewModel.contentList?.pk,
                title = itemName.text.toString(),
                description = null,
                imageId =
                    if (!viewModel.isUploadNeeded) viewModel.currentItem?.image?.pk
                    else null,
                videoId =
                    if (!viewModel.isUploadNeeded) viewModel.currentItem?.video?.pk
                    else null,
                userName = itemName.text.toString(),
                prefix = viewModel.prefix,
                email = if (contactInfo.email.text.isNullOrEmpty()) null
                        else contactInfo.email.text.toString(),
                phone = if (contactInfo.phone.text.isNullOrEmpty()) null
                        else contactInfo.countryPicker.fullNumberWithPlus,
                userTitle = if (titleDepartment.title.text.isNullOrEmpty()) null
                            else titleDepartment.title.text.toString(),
                department = if (titleDepartment.department.text.isNullOrEmpty()) null
                            else titleDepartment.department.text.toString(),
                itemType = ListItem.ItemType.USER,
                socialMedia = socialMediaHandles,
                addressId = viewModel.itemLocation?.googlePlaceId,
                addressTitle = if (address.locationName.text.isNullOrEmpty()) null
                        else address.locationName.text.toString()
            )
        }

        viewModel.processItem(createListBody)
    }

    /**
     * Intent extra keys and mode values read in onCreate to choose between base and select mode.
     */
    companion object {
        const val BASE_MODE = 0
        const val SELECT_MODE = 1

        const val ADD_PERSON_MODE = "add_person_mode"
        const val SELECTED_PROFILE_PK = "selected_profile_pk"
    }
}
