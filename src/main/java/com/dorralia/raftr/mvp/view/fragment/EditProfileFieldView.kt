/*
 * Drives a single profile-field editing screen whose layout switches between a social-platform
 * handle, a bio, a pronoun picker, a hometown or current-city picker, and a first/last name pair.
 * A caller picks the mode with setViewForField or setViewForNameField. Each mode toggles
 * visibility on the shared binding, sets the input length filter and attaches click or text
 * listeners. The activeField key and the inputListener watcher are shared state: the per-platform
 * setters replace both, and the icon lookup reads activeField. User actions leave as bus events or
 * through the two constructor callbacks, and the host pushes results back through updateValue,
 * setPronounOption, setClearLocationButton and the error methods.
 */
package com.dorralia.raftr.mvp.view.fragment

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.View
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.CommunityProfileSettings
import com.dorralia.raftr.api.entities.Location
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.profile.Community
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentView
import com.dorralia.raftr.common.AfterTextWatcher
import com.dorralia.raftr.databinding.FragmentEditProfileFieldBinding
import com.dorralia.raftr.events.raftinfo.RaftLocationSelectedEvent
import com.dorralia.raftr.events.userprofile.AddPronounClickEvent
import com.dorralia.raftr.events.userprofile.EditLocationClickEvent
import com.dorralia.raftr.events.userprofile.SaveFieldValueEvent
import com.dorralia.raftr.events.userprofile.ShowOnCommunityClickEvent
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.FontUtils
import com.dorralia.raftr.utils.ThemeUtils
import com.dorralia.raftr.utils.ViewUtils

/**
 * callbackSelectPlatform runs when the platform chooser is tapped in SOCIAL LINK mode.
 * callbackDeleteLink receives the platform title text currently shown in selectedPlatform.
 */
class EditProfileFieldView(
    fragment: BaseFragment?,
    private val binding: FragmentEditProfileFieldBinding,
    private val callbackSelectPlatform: () -> Unit,
    private val callbackDeleteLink: (String) -> Unit,
) : BaseFragmentView(fragment!!, binding) {

    /**
     * Holds the watcher for the current social platform. Each platform setter replaces it, and
     * addInputListener attaches it to socialMediaInput only. The name-mode watcher is never stored
     * here.
     */
    private var inputListener: TextWatcher? = null
    /**
     * Holds a field key such as "INSTAGRAM" or "CURRENT CITY"; getProfileFieldDrawable reads it to
     * pick the input icon. Platform setters overwrite it with their own key.
     */
    private var activeField: String? = null
    /**
     * Only the name-mode watcher sets this to true, so Cancel asks for confirmation only after a
     * name edit.
     */
    private var showModificationAlert = false

    companion object {
        /**
         * Applies only when the field is "BIO"; every other field, "NAME" included, gets
         * SOCIAL_MEDIA_MAX_LENGTH.
         */
        private const val BIO_MAX_LENGTH = 255
        private const val SOCIAL_MEDIA_MAX_LENGTH = 100
    }

    /**
     * Wires the listeners that hold in every mode and applies theme colors to the input, toolbar
     * and save button.
     */
    init {
        with(binding) {
            showOnCommunityView.setOnClickListener {
                bus.post(ShowOnCommunityClickEvent())
            }
            profileEditCancel.setOnClickListener {
                // With the flag set, "Stay here" only dismisses the dialog and "Go back" leaves
                // the screen; without it, Cancel leaves at once.
                if (showModificationAlert) {
                    ViewUtils.makeAlertDialog(
                        activity as Context,
                        R.string.edit_go_back_title,
                        R.string.edit_go_back_message,
                        R.string.stay_here,
                        { dialog, _ -> dialog.dismiss() },
                        R.string.go_back,
                        { _, _ -> activity.onBackPressed() }
                    ).show()
                } else {
                    activity.onBackPressed()
                }
            }
            profileEditSave.setOnClickListener {
                onSaveClicked()
            }
            clearNameButton.setOnClickListener {
                socialMediaInput.setText("")
            }
            ThemeUtils.resetEditTextCursorColor(activity as Context, socialMediaInput)
            ThemeUtils.setEditTextHighlightColor(socialMediaInput, ColorHelper.getPrimaryColor())
            ThemeUtils.setViewBackgroundColor(toolbar, ColorHelper.getBackgroundColor())
            ThemeUtils.setTextColor(profileEditSave, ColorHelper.getPrimaryColor())
        }
    }

    /**
     * Returns 0 for keys without an icon, such as BIO, PRONOUN, SOCIAL LINK or null. Callers draw
     * an icon only when the result is positive.
     */
    private fun getProfileFieldDrawable() = when (activeField) {
        "INSTAGRAM" -> R.drawable.ic_social_insta_solid
        "YOUTUBE" -> R.drawable.ic_social_youtube_solid
        "TWITTER" -> R.drawable.ic_social_x_solid
        "SNAPCHAT" -> R.drawable.ic_social_snap_solid
        "LINKED IN" -> R.drawable.ic_social_linkedin_solid
        "FACEBOOK" -> R.drawable.ic_social_facebook_solid
        "TIKTOK" -> R.drawable.ic_social_tiktok_solid
        "DISCORD" -> R.drawable.ic_social_discord_solid
        "CURRENT CITY" -> R.drawable.ic_locationpin_solid
        "HOMETOWN" -> R.drawable.ic_hometown_solid
         else -> 0
    }

    /**
     * A null currentValue becomes "". A field matching no branch, such as null, still gets the
     * text, the focus listener and the length filter.
     */
    fun setViewForField(
        field: String?,
        currentValue: String?,
        location: Location?,
    ) {
        activeField = field
        val value = currentValue.orEmpty()
        // The text is set before the previous watcher is detached, so that watcher still runs once
        // with the new value.
        binding.socialMediaInput.setText(value)
        removeInputListener()
        // The icon is looked up again on every focus change, so a platform picked later in SOCIAL
        // LINK mode shows its own icon. Focus tints it primary and shows the clear button; losing
        // focus tints it grey and hides the button.
        binding.socialMediaInput.setOnFocusChangeListener { _, hasFocus ->
            // change value color by focus
            val profileField = getProfileFieldDrawable()
            if (hasFocus) {
                if (profileField > 0) {
                    ThemeUtils.setTextCompoundDrawableAndColor(
                        activity as Context,
                        binding.socialMediaInput,
                        profileField,
                        ColorHelper.getPrimaryColor()
                    )
                }
                binding.clearNameButton.visibility = View.VISIBLE
            } else {
                if (profileField > 0) {
                    ThemeUtils.setTextCompoundDrawableAndColor(
                        activity as Context,
                        binding.socialMediaInput,
                        profileField,
                        "#" + activity.getString(R.color.grey).substring(3)
                    )
                }
                binding.clearNameButton.visibility = View.GONE
            }
        }
        // Platform branches call setters that overwrite activeField with the same key. The other
        // branches keep activeField equal to field.
        when (field) {
            "INSTAGRAM" -> {
                binding.socialNetworkTitle.setText(R.string.instagram)
                setInstagram(value)
            }
            "YOUTUBE" -> {
                binding.socialNetworkTitle.setText(R.string.youtube)
                setYoutube(value)
            }
            "TWITTER" -> {
                binding.socialNetworkTitle.setText(R.string.twitter)
                setTwitter(value)
            }
            "SNAPCHAT" -> {
                binding.socialNetworkTitle.setText(R.string.snapchat)
                setSnapchat(value)
            }
            "LINKED IN" -> {
                binding.socialNetworkTitle.setText(R.string.linkedin)
                setLinkedin(value)
            }
            "FACEBOOK" -> {
                binding.socialNetworkTitle.setText(R.string.facebook)
                setFacebook(value)
            }
            "TIKTOK" -> {
                binding.socialNetworkTitle.setText(R.string.tiktok)
                setTiktok(value)
            }
            "DISCORD" -> {
                binding.socialNetworkTitle.setText(R.string.discord)
                setDiscord(value)
            }
            "BIO" -> {
                binding.socialNetworkTitle.setText(R.string.bio)
                binding.fieldName.setText(R.string.bio)
                binding.fieldName.visibility = View.VISIBLE
                binding.platformChooser.visibility = View.GONE
                binding.socialMediaUrl.visibility = View.GONE
            }
            "PRONOUN" -> {
                binding.socialNetworkTitle.setText(R.string.preferred_pronouns)
                binding.fieldName.setText(R.string.pronouns)
                binding.fieldName.visibility = View.VISIBLE
                binding.platformChooser.visibility = View.GONE
                binding.socialMediaUrl.visibility = View.GONE
                // show a hint while no pronoun is set
                if (value.isEmpty()) {
                    binding.socialMediaInput.setHint(R.string.add_pronouns)
                } else {
                    binding.socialMediaInput.setText(value)
                }
                setPronounView()
                // Re-attaches whatever watcher inputListener still holds from an earlier platform
                // setter. If none was ever set, nothing is attached.
                addInputListener()
            }
            "HOMETOWN" -> {
                binding.socialNetworkTitle.setText(R.string.hometown)
                binding.fieldName.setText(R.string.hometown)
                binding.fieldName.visibility = View.VISIBLE
                binding.platformChooser.visibility = View.GONE
                binding.socialMediaUrl.visibility = View.GONE
                // The location picker fills the input from the Location object, not from
                // currentValue, when a location is given.
                setLocationView(location)
                addInputListener()
            }
            "CURRENT CITY" -> {
                binding.socialNetworkTitle.setText(R.string.current_city)
                binding.fieldName.setText(R.string.current_city)
                binding.fieldName.visibility = View.VISIBLE
                binding.platformChooser.visibility = View.GONE
                binding.socialMediaUrl.visibility = View.GONE
                setLocationView(location)
                addInputListener()
            }
            "SOCIAL LINK" -> {
                binding.socialNetworkTitle.setText(R.string.add_social_link)
                // The value area stays hidden until a public platform setter runs, because each
                // setter calls toggleAddSocialLinkView(false).
                toggleAddSocialLinkView(true)

                binding.selectedPlatform.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_dropdown_open, 0)
                binding.selectedPlatform.compoundDrawablePadding = 12
                binding.platformClick.setOnClickListener { callbackSelectPlatform.invoke() }
                // Save stays disabled until a platform is chosen and a value is typed.
                setSaveEnabled(false)
            }
        }
        // Runs last, so it replaces any filter set earlier. PRONOUN, HOMETOWN and CURRENT CITY get
        // the 100-character limit here.
        setInputMaxLength(field)
    }

    /**
     * Does nothing when ownProfile is null. socialMediaInput is reused as the first-name field.
     */
    fun setViewForNameField(
        ownProfile: Profile?,
    ) {
        ownProfile?.let { profile ->
            with(binding) {
                ThemeUtils.resetEditTextCursorColor(activity as Context, binding.lastNameInput)
                ThemeUtils.setEditTextHighlightColor(binding.lastNameInput, ColorHelper.getPrimaryColor())
                binding.socialNetworkTitle.setText(R.string.name)
                binding.fieldName.setText(R.string.first_name)
                binding.fieldName.visibility = View.VISIBLE
                binding.lastName.visibility = View.VISIBLE
                binding.lastNameInput.visibility = View.VISIBLE
                binding.socialMediaInput.setText(profile.firstName)
                binding.lastNameInput.setText(profile.lastName)
                removeInputListener()
                binding.socialMediaInput.setOnFocusChangeListener { _, hasFocus ->
                    binding.clearNameButton.visibility = if (hasFocus) View.VISIBLE else View.GONE
                }
                binding.lastNameInput.setOnFocusChangeListener { _, hasFocus ->
                    binding.clearLastNameButton.visibility = if (hasFocus) View.VISIBLE else View.GONE
                }
                // Save is enabled only while both names are non-empty; for example, clearing the
                // last name disables it. This watcher is local and not stored in inputListener, so
                // removeInputListener never detaches it.
                val nameInputListener = object : TextWatcher {
                    override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
                    override fun afterTextChanged(editable: Editable) {
                        showModificationAlert = true
                        setSaveEnabled(binding.socialMediaInput.text.isNotEmpty() && binding.lastNameInput.text.isNotEmpty())
                    }
                    override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
                }
                binding.socialMediaInput.addTextChangedListener(nameInputListener)
                binding.lastNameInput.addTextChangedListener(nameInputListener)
                binding.clearNameButton.setOnClickListener { binding.socialMediaInput.setText("") }
                binding.clearLastNameButton.setOnClickListener { binding.lastNameInput.setText("") }
                binding.platformChooser.visibility = View.GONE
                binding.socialMediaUrl.visibility = View.GONE
                binding.separator.visibility = View.GONE
                // "NAME" is not "BIO", so first names get 100 characters. The filter touches
                // socialMediaInput only; lastNameInput is not filtered here.
                setInputMaxLength("NAME")
            }
        }
    }

    /**
     * Does nothing while inputListener is null.
     */
    private fun addInputListener() {
        inputListener?.let {
            binding.socialMediaInput.addTextChangedListener(it)
        }
    }

    /**
     * Detaches the watcher from both inputs, although addInputListener attaches it to
     * socialMediaInput only.
     */
    private fun removeInputListener() {
        inputListener?.let {
            binding.socialMediaInput.removeTextChangedListener(it)
            binding.lastNameInput.removeTextChangedListener(it)
        }
    }

    /**
     * Uses the grey tint because the input is not focused during setup. Does nothing when
     * activeField is null or has no icon.
     */
    private fun setSocialLinkIcon() {
        activeField?.let {
            val profileField = getProfileFieldDrawable()
            if (profileField > 0) {
                ThemeUtils.setTextCompoundDrawableAndColor(
                    activity as Context,
                    binding.socialMediaInput,
                    profileField,
                    "#" + activity.getString(R.color.grey).substring(3)
                )
            }
        }
    }

    /**
     * Every platform setter follows the same order. It shows the value area and detaches the old
     * watcher. It sets activeField before setSocialLink and setSocialLinkIcon, since the icon
     * lookup reads it. Then it writes the preview label and attaches a new watcher. A blank value
     * puts a placeholder into the preview; for example, "" formats help_username into
     * instagram_label.
     */
    fun setInstagram(value: String = "") {
        toggleAddSocialLinkView(false)
        removeInputListener()
        activeField = "INSTAGRAM"
        setSocialLink(value)
        setSocialLinkIcon()
        binding.selectedPlatform.setText(R.string.instagram)
        val username = value.ifBlank { activity.getString(R.string.help_username) }
        binding.socialMediaUrl.text =
            FontUtils.fromHtml(activity.getString(R.string.instagram_label, username))
        // The watcher is attached after the preview is written, so the preview changes only once
        // the user types.
        inputListener = initTextWatcher(R.string.instagram_label)
        addInputListener()
    }

    fun setTiktok(value: String = "") {
        toggleAddSocialLinkView(false)
        removeInputListener()
        activeField = "TIKTOK"
        setSocialLink(value)
        setSocialLinkIcon()
        binding.selectedPlatform.setText(R.string.tiktok)
        val username = value.ifBlank { activity.getString(R.string.help_username) }
        binding.socialMediaUrl.text =
            FontUtils.fromHtml(activity.getString(R.string.tiktok_label, username))
        inputListener = initTextWatcher(R.string.tiktok_label)
        addInputListener()
    }

    fun setDiscord(value: String = "") {
        toggleAddSocialLinkView(false)
        removeInputListener()
        activeField = "DISCORD"
        setSocialLink(value)
        setSocialLinkIcon()
        binding.selectedPlatform.setText(R.string.discord)
        // Discord fills the preview with help_servername, not a username placeholder.
        val username = value.ifBlank { activity.getString(R.string.help_servername) }
        binding.socialMediaUrl.text =
            FontUtils.fromHtml(activity.getString(R.string.discord_label, username))
        inputListener = initTextWatcher(R.string.discord_label)
        addInputListener()
    }

    fun setYoutube(value: String = "") {
        toggleAddSocialLinkView(false)
        removeInputListener()
        activeField = "YOUTUBE"
        setSocialLink(value)
        setSocialLinkIcon()
        binding.selectedPlatform.setText(R.string.youtube)
        // YouTube fills the preview with the channel-name placeholder.
        val channel = value.ifBlank { activity.getString(R.string.help_channelname) }
        binding.socialMediaUrl.text =
            FontUtils.fromHtml(activity.getString(R.string.youtube_label, channel))
        inputListener = initTextWatcher(R.string.youtube_label)
        addInputListener()
    }

    fun setLinkedin(value: String = "") {
        toggleAddSocialLinkView(false)
        removeInputListener()
        activeField = "LINKED IN"
        setSocialLink(value)
        setSocialLinkIcon()
        binding.selectedPlatform.setText(R.string.linkedin)
        val username = value.ifBlank { activity.getString(R.string.help_username) }
        binding.socialMediaUrl.text =
            FontUtils.fromHtml(activity.getString(R.string.linkedin_label, username))
        inputListener = initTextWatcher(R.string.linkedin_label)
        addInputListener()
    }

    fun setFacebook(value: String = "") {
        toggleAddSocialLinkView(false)
        removeInputListener()
        activeField = "FACEBOOK"
        setSocialLink(value)
        setSocialLinkIcon()
        binding.selectedPlatform.setText(R.string.facebook)
        val username = value.ifBlank { activity.getString(R.string.help_username) }
        binding.socialMediaUrl.text =
            FontUtils.fromHtml(activity.getString(R.string.facebook_label, username))
        inputListener = initTextWatcher(R.string.facebook_label)
        addInputListener()
    }

    fun setTwitter(value: String = "") {
        toggleAddSocialLinkView(false)
        removeInputListener()
        activeField = "TWITTER"
        setSocialLink(value)
        setSocialLinkIcon()
        binding.selectedPlatform.setText(R.string.twitter)
        // Twitter fills the preview with the handle placeholder.
        val handle = value.ifBlank { activity.getString(R.string.help_handle) }
        binding.socialMediaUrl.text =
            FontUtils.fromHtml(activity.getString(R.string.twitter_label, handle))
        inputListener = initTextWatcher(R.string.twitter_label)
        addInputListener()
    }

    fun setSnapchat(value: String = "") {
        toggleAddSocialLinkView(false)
        removeInputListener()
        activeField = "SNAPCHAT"
        setSocialLink(value)
        setSocialLinkIcon()
        binding.selectedPlatform.setText(R.string.snapchat)
        val username = value.ifBlank { activity.getString(R.string.help_username) }
        binding.socialMediaUrl.text =
            FontUtils.fromHtml(activity.getString(R.string.snapchat_label, username))
        inputListener = initTextWatcher(R.string.snapchat_label)
        addInputListener()
    }

    /**
     * Typing is disabled because the value is chosen elsewhere; tapping the area posts
     * EditLocationClickEvent. A null location leaves the text set by setViewForField and shows the
     * chevron.
     */
    private fun setLocationView(location: Location?) {
        with(binding) {
            socialMediaInput.isEnabled = false
            location?.let { location ->
                socialMediaInput.setText(location.name)
                setClearLocationButton()
            } ?: run {
                setPickLocationButton()
            }
            valueClickableArea.visibility = View.VISIBLE
            valueClickableArea.setOnClickListener { bus.post(EditLocationClickEvent()) }
            deleteLinkView.visibility = View.GONE
            clearNameButton.visibility = View.VISIBLE
        }
    }

    /**
     * The chevron itself has no click action; taps on valueClickableArea still post the edit
     * event.
     */
    private fun setPickLocationButton() {
        binding.clearNameButton.setImageResource(R.drawable.ic_chevron_down)
        binding.clearNameButton.setOnClickListener(null)
    }

    /**
     * Tapping the clear icon posts a RaftLocationSelectedEvent with no arguments and reverts to
     * the chevron. The input text is not changed here.
     */
    fun setClearLocationButton() {
        binding.clearNameButton.setImageResource(R.drawable.ic_clear_solid)
        binding.clearNameButton.setOnClickListener {
            bus.post(RaftLocationSelectedEvent())
            setPickLocationButton()
        }
    }

    /**
     * Switches to picker mode: typing is disabled and the counter hidden. Both the button and the
     * tap area post AddPronounClickEvent.
     */
    private fun setPronounView() {
        with(binding) {
            separator.visibility = View.GONE
            charactersCount.visibility = View.GONE
            clearNameButton.visibility = View.VISIBLE
            clearNameButton.setImageResource(R.drawable.ic_dropdown_open)
            socialMediaInput.isEnabled = false
            valueClickableArea.visibility = View.VISIBLE
            clearNameButton.setOnClickListener { bus.post(AddPronounClickEvent()) }
            valueClickableArea.setOnClickListener { bus.post(AddPronounClickEvent()) }
            deleteLinkView.visibility = View.GONE
        }
    }

    /**
     * true is the state before a platform is chosen: it hides the value row, the preview, the
     * separator and the community row. false shows them.
     */
    private fun toggleAddSocialLinkView(enabled: Boolean) {
        with(binding) {
            valueView.visibility = if (enabled) View.GONE else View.VISIBLE
            socialMediaUrl.visibility = if (enabled) View.GONE else View.VISIBLE
            separator.visibility = if (enabled) View.GONE else View.VISIBLE
            showOnCommunityView.visibility = if (enabled) View.GONE else View.VISIBLE
        }
    }

    fun setPronounOption(pronoun: String?) {
        binding.socialMediaInput.setText(pronoun)
    }

    /**
     * Switches to free-text pronoun entry with a live counter. The clear button empties the text,
     * hides the keyboard and returns to picker mode through setPronounView, which disables the
     * input and hides the counter again.
     */
    fun setOtherPronounView() {
        with(binding) {
            clearNameButton.setImageResource(R.drawable.ic_clear_solid)
            socialMediaInput.setText("")
            clearNameButton.setOnClickListener {
                socialMediaInput.setText("")
                socialMediaInput.clearFocus()
                hideKeyboard()
                setPronounView()
            }
            socialMediaInput.isEnabled = true
            valueClickableArea.visibility = View.GONE
            charactersCount.visibility = View.VISIBLE

            // Replaces the 100-character filter from setInputMaxLength with a 20-character limit,
            // which matches the maximum shown in the counter.
            socialMediaInput.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(20))
            AfterTextWatcher().addEditText(socialMediaInput) { s ->
                charactersCount.text = activity.getString(
                    R.string.characters_count,
                    s.length,
                    20
                )
            }
            // Shows 0 of 20 because the text was just cleared; the watcher above updates it after
            // each change.
            charactersCount.text = activity.getString(R.string.characters_count, 0, 20)
        }
    }

    /**
     * For example, "BIO" gets 255, while "HOMETOWN" or null gets 100. Assigning a new filters
     * array discards any earlier filter, such as the 20-character pronoun limit.
     */
    private fun setInputMaxLength(field: String?) {
        binding.socialMediaInput.filters = arrayOf(
            InputFilter.LengthFilter(
                if (field == "BIO") BIO_MAX_LENGTH else SOCIAL_MEDIA_MAX_LENGTH
            )
        )
    }

    /**
     * Hides the row when exactly one community is joined or the field is PRONOUN or NAME; a null
     * list does not hide it. Otherwise it counts settings entries whose flag for the field is on.
     * HOMETOWN uses isShowNativeLocation, CURRENT CITY uses isShowResidenceLocation, BIO uses
     * isShowBio, and any other field uses isShowSocial.
     */
    fun setCommunityVisibilityForField(
        field: String?,
        joinedCommunities: ArrayList<Community>?,
        communityProfileSettings: HashMap<Int, CommunityProfileSettings>?
    ) {
        if (joinedCommunities?.size == 1 || field == "PRONOUN" || field == "NAME") {
            binding.showOnCommunityView.visibility = View.GONE
            return
        }
        binding.showOnCommunityView.visibility = View.VISIBLE
        // Stores the first matching id in HashMap iteration order. It is read only when the count
        // is 1, so it is then the only match.
        var visibleItem: Int? = null
        var visibleCount = 0
        communityProfileSettings?.forEach { (id, setting) ->
            when (field) {
                "HOMETOWN" -> {
                    if (setting.isShowNativeLocation) {
                        visibleCount++
                        if (visibleItem == null) visibleItem = id
                    }
                }
                "CURRENT CITY" -> {
                    if (setting.isShowResidenceLocation) {
                        visibleCount++
                        if (visibleItem == null) visibleItem = id
                    }
                }
                "BIO" -> {
                    if (setting.isShowBio) {
                        visibleCount++
                        if (visibleItem == null) visibleItem = id
                    }
                }
                else -> {
                    if (setting.isShowSocial) {
                        visibleCount++
                        if (visibleItem == null) visibleItem = id
                    }
                }
            }
        }
        // Example: settings {4: bio on, 9: bio on} for "BIO" give a count of 2 and the plural
        // label. With a count of 1 and id 4, a community with pk 4 supplies the displayName. If no
        // pk matches, the label stays unchanged. The return inside forEach exits the whole method.
        if (visibleCount == 1 && joinedCommunities != null) {
            joinedCommunities.forEach { community ->
                if (community.pk == visibleItem) {
                    binding.showCommunitiesLabel.text = community.displayName
                    return
                }
            }
        } else {
            binding.showCommunitiesLabel.text = activity.resources.getQuantityString(
                R.plurals.communities_count,
                visibleCount,
                visibleCount
            )
        }
    }

    /**
     * Re-renders the preview on every change. For example, typing "abc" formats resourceId with
     * "abc". Clearing the input formats it with "" and disables Save; unlike the setters, there is
     * no placeholder fallback.
     */
    private fun initTextWatcher(@StringRes resourceId: Int) = object : TextWatcher {
        override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
        override fun afterTextChanged(text: Editable) {
            with(binding) {
                val formatArg = text.toString()
                socialMediaUrl.text = FontUtils.fromHtml(activity.getString(resourceId, formatArg))
                setSaveEnabled(formatArg.isNotEmpty())
            }
        }
        override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) { }
    }

    /**
     * A disabled button is drawn in light_grey, and an enabled one in the theme's primary color.
     */
    private fun setSaveEnabled(enable: Boolean) {
        binding.profileEditSave.isEnabled = enable
        if (enable) {
            ThemeUtils.setTextColor(binding.profileEditSave, ColorHelper.getPrimaryColor())
        } else {
            binding.profileEditSave.setTextColor(
                ContextCompat.getColor(activity as Context, R.color.light_grey))
        }
    }

    /**
     * Runs any watchers attached to socialMediaInput, so the preview and Save state follow the new
     * value.
     */
    fun updateValue(value: String?) {
        binding.socialMediaInput.setText(value)
    }

    /**
     * Posts only socialMediaInput's text, which is the first name in name mode; the host reads the
     * last name through getLastName. Both warnings are hidden, and the host can show them again
     * with showNameError or showLastNameError.
     */
    private fun onSaveClicked() {
        bus.post(SaveFieldValueEvent(binding.socialMediaInput.text.toString()))
        binding.nameWarning.visibility = View.GONE
        binding.lastNameWarning.visibility = View.GONE
    }

    /**
     * The delete button appears only when a value already exists. Its click reads selectedPlatform
     * at click time, so it gets the title the platform setter writes after this call. Save is
     * enabled only for a non-empty value.
     */
    private fun setSocialLink(value: String) {
        with(binding) {
            fieldName.visibility = View.GONE
            platformChooser.visibility = View.VISIBLE
            deleteLinkView.visibility = if (value.isNotEmpty()) View.VISIBLE else View.GONE
            deleteLinkView.setOnClickListener {
                callbackDeleteLink(selectedPlatform.text.toString())
            }
            setSaveEnabled(value.isNotEmpty())
        }
    }

    /**
     * Shows the message in a dialog whose single OK button only dismisses it.
     */
    fun showEditError(message: String?) {
        ViewUtils.makeAlertDialog(activity as Context, message, R.string.ok) { dialog, _ ->
            dialog.dismiss()
        }.show()
    }

    /**
     * In name mode, socialMediaInput holds the first name.
     */
    fun getFirstName() = binding.socialMediaInput.text.toString()

    fun getLastName() = binding.lastNameInput.text.toString()

    fun showNameError() {
        binding.nameWarning.visibility = View.VISIBLE
    }

    fun showLastNameError() {
        binding.lastNameWarning.visibility = View.VISIBLE
    }
}
