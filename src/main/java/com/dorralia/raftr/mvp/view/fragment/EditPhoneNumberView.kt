/*
 * Drives the screen for adding or editing a phone number. It themes the controls, turns clicks
 * into bus events and fills the fields either from an existing Phone or from the active
 * community's country defaults. The login, SMS and number-field listeners are detached while the
 * code sets values itself and attached again afterwards, so filling the fields does not trigger
 * them. The flag backCallbackEnabled is shared by the login checkbox listener and the back button.
 * Checking login switches the save button to post a verify event instead of a save event.
 */
package com.dorralia.raftr.mvp.view.fragment

import android.content.Context
import android.telephony.PhoneNumberFormattingTextWatcher
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.CompoundButton
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.profile.Community
import com.dorralia.raftr.api.entities.profile.Phone
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentView
import com.dorralia.raftr.databinding.FragmentEditPhoneNumberBinding
import com.dorralia.raftr.events.userprofile.DeletePhoneClickEvent
import com.dorralia.raftr.events.userprofile.PhoneTypeClickEvent
import com.dorralia.raftr.events.userprofile.SavePhoneNumberClickEvent
import com.dorralia.raftr.events.userprofile.ShowOnCommunityClickEvent
import com.dorralia.raftr.events.userprofile.VerifyPhoneClickEvent
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.ThemeUtils
import com.dorralia.raftr.utils.ViewUtils

/**
 * The fragment argument is declared nullable but is force-unwrapped here, so passing null throws
 * when the view is constructed.
 */
class EditPhoneNumberView(fragment: BaseFragment?, private val binding: FragmentEditPhoneNumberBinding) : BaseFragmentView(fragment!!, binding) {

    /**
     * Set to true while the login checkbox is checked. When it is true, the back button asks for
     * confirmation before leaving.
     */
    private var backCallbackEnabled: Boolean = false

    init {
        ThemeUtils.setViewBackgroundColor(binding.toolbar, ColorHelper.backgroundColor)
        ThemeUtils.setTextColor(binding.saveButton, ColorHelper.primaryColor)
        ThemeUtils.resetEditTextCursorColor(activity as Context, binding.phoneNumber)
        ThemeUtils.setEditTextHighlightColor(binding.phoneNumber, ColorHelper.primaryColor)
        ThemeUtils.setCompoundButtonTint(binding.showCheckbox, ColorHelper.primaryColor)
        ThemeUtils.setCompoundButtonTint(binding.loginCheckbox, ColorHelper.primaryColor)
        ThemeUtils.setCompoundButtonTint(binding.smsCheckbox, ColorHelper.primaryColor)

        activity.setSupportActionBar(binding.toolbar)
        activity.supportActionBar!!.setDisplayShowTitleEnabled(false)
        // Links the number field to the country picker, which is what lets getPhoneNumber read the
        // full number with its country prefix.
        binding.phoneCountryPicker.registerCarrierNumberEditText(binding.phoneNumber)

        binding.showOnCommunityView.setOnClickListener { bus.post(ShowOnCommunityClickEvent()) }
        binding.saveButton.setOnClickListener { onSaveClicked() }
        binding.clickablePhoneType.setOnClickListener { bus.post(PhoneTypeClickEvent()) }
        // This formatting watcher is added once and is never removed, because removeFieldListeners
        // only detaches phoneNumberWatcher.
        binding.phoneNumber.addTextChangedListener(PhoneNumberFormattingTextWatcher())
        binding.deleteNumberButton.setOnClickListener { bus.post(DeletePhoneClickEvent()) }
        // With login checked, backing out would drop an unverified number, so a dialog is shown
        // first. Choosing yes clears the flag and then goes back, while cancel only closes the
        // dialog.
        binding.backButton.setOnClickListener {
            when {
                backCallbackEnabled -> {
                    ViewUtils.makeAlertDialog(activity as Context, activity.getString(R.string.unsaved_number), activity.getString(R.string.unsaved_number_not_verified),
                            R.string.yes, { dialog, _ ->
                        dialog.dismiss()
                        backCallbackEnabled = false
                        activity.onBackPressed()
                    }, R.string.cancel, { dialogInterface, _ ->
                        dialogInterface.dismiss()
                    }).show()
                }
                else -> activity.onBackPressed()
            }
        }
    }

    fun getAllowAnnouncements(): Boolean {
        return binding.smsCheckbox.isChecked
    }

    fun getPhoneNumber(): String {
        return binding.phoneCountryPicker.fullNumberWithPlus
    }

    fun getShowOnProfile(): Boolean {
        return binding.showCheckbox.isChecked
    }

    fun getPhoneType(): String {
        return binding.phoneType.text.toString()
    }

    /**
     * The match ignores case, so "None" or "NONE" also leaves the label empty, and any other value
     * is shown as given.
     */
    fun setPhoneType(value: String) {
        if (value.equals("none", true)) {
            binding.phoneType.text = ""
        } else {
            binding.phoneType.text = value
        }
    }

    private fun onSaveClicked() {
        bus.post(SavePhoneNumberClickEvent(getPhoneNumber(), getPhoneType(), getShowOnProfile(), getAllowAnnouncements()))
    }

    /**
     * The save button is disabled only for an empty number, so a single typed character is enough
     * to enable it.
     */
    private fun setSaveEnabled(phoneNumber: String) {
        if (phoneNumber.isEmpty()) ThemeUtils.disableTextView(binding.saveButton) else ThemeUtils.enableTextView(binding.saveButton)
    }

    /**
     * Records the checked state for the back button and then switches the save button between save
     * and verify.
     */
    private val loginCheckListener = CompoundButton.OnCheckedChangeListener { _, isChecked ->
        backCallbackEnabled = isChecked
        toggleUseForLoginCheck(isChecked)
    }

    /**
     * Announcements need login, so checking SMS also checks login. Since loginCheckListener is
     * attached, this switches the button to verify. Unchecking SMS leaves login as it is.
     */
    private val smsAnnouncementsCheckListener = CompoundButton.OnCheckedChangeListener { _, isChecked ->
        if (isChecked && !binding.loginCheckbox.isChecked) binding.loginCheckbox.isChecked = true
    }

    private val phoneNumberWatcher = object : TextWatcher {
        override fun beforeTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {}

        override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
        }

        // Any edit unchecks login, which fires loginCheckListener with false: the button reverts
        // to save and SMS is cleared. Then save is enabled only when the text is not empty.
        override fun afterTextChanged(editable: Editable) {
            binding.loginCheckbox.isChecked = false
            setSaveEnabled(editable.toString())
        }
    }

    /**
     * Listeners are removed first so that setting the number and the checkboxes does not run
     * phoneNumberWatcher, which would uncheck login. A null phone means a new number. An existing
     * one fills every field, and a verified phone locks login as checked.
     */
    fun initView(phone: Phone?, activeCommunity: Community, joinedCommunities: java.util.ArrayList<Community>) {
        removeFieldListeners()

        when {
            phone == null -> {
                binding.phoneNumber.requestFocus()
                ViewUtils.showKeyboard(activity as Context)
                binding.phoneCountryPicker.setDefaultCountryUsingNameCode(activeCommunity.defaultCountryCode)
                binding.phoneCountryPicker.setCountryPreference(activeCommunity.defaultCountryCode)
                binding.phoneCountryPicker.resetToDefaultCountry()
                binding.phoneType.setText(R.string.mobile)
            }
            else -> {
                binding.phoneCountryPicker.setFullNumber(phone.number)
                setPhoneType(phone.type)
                binding.showCheckbox.isChecked = phone.isShowOnProfile
                toggleShowOnCommunitiesVisibility(phone.isShowOnProfile)
                if (phone.isVerified) {
                    binding.loginCheckbox.isChecked = true
                    binding.loginCheckbox.isEnabled = false
                }
                binding.smsCheckbox.isChecked = phone.isAcceptAnnouncements

                if (!phone.isCreatedByAdmin) {
                    binding.deleteNumberButton.visibility = View.VISIBLE
                }
                val hiddenFromCommunities = phone.hideOnCommunitiesIds
                configureCommunityVisibilityPhone(joinedCommunities, hiddenFromCommunities)
            }
        }
        // This listener is outside the remove and set cycle. It is replaced each time initView
        // runs and is never removed.
        binding.showCheckbox.setOnCheckedChangeListener { _, isChecked ->
            toggleShowOnCommunitiesVisibility(isChecked)
        }

        setFieldListeners()
        // The watcher was detached while the number was filled in, so the save state is brought in
        // line with the current text here.
        setSaveEnabled(binding.phoneNumber.text.toString())
    }

    private fun toggleShowOnCommunitiesVisibility(isChecked: Boolean) {
        binding.showOnCommunityView.visibility = if (isChecked) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    private fun removeFieldListeners() {
        binding.loginCheckbox.setOnCheckedChangeListener(null)
        binding.smsCheckbox.setOnCheckedChangeListener(null)
        binding.phoneNumber.removeTextChangedListener(phoneNumberWatcher)
    }

    private fun setFieldListeners() {
        binding.loginCheckbox.setOnCheckedChangeListener(loginCheckListener)
        binding.smsCheckbox.setOnCheckedChangeListener(smsAnnouncementsCheckListener)
        binding.phoneNumber.addTextChangedListener(phoneNumberWatcher)
    }

    fun configureCommunityVisibilityPhone(joinedCommunities: ArrayList<Community>, hideOnCommunitiesIds: List<Int>) {
        // The count is joined communities minus hidden ones. For example, 4 joined and 1 hidden
        // gives 3, which shows the plural label. 2 joined and 1 hidden gives 1, which names the
        // single visible community instead.
        val visibilityCount = joinedCommunities.size - hideOnCommunitiesIds.size
        if (visibilityCount == 1) {
            // Only one community shows the number: name the one that is not hidden
            for (community in joinedCommunities) {
                // A null result means this community's pk is not in the hidden list.
                if (hideOnCommunitiesIds.firstOrNull { it == community.pk } == null) {
                    binding.showCommunitiesLabel.text = community.displayName
                    break
                }
            }
        } else {
            binding.showCommunitiesLabel.text = activity.resources.getQuantityString(R.plurals.communities_count, visibilityCount, visibilityCount)
        }
    }

    /**
     * Listeners are detached so that setting login and SMS here does not call back into this
     * method. When checked, the button posts VerifyPhoneClickEvent with only the number. When
     * unchecked, it goes back to saving, and SMS is cleared because announcements require login.
     */
    private fun toggleUseForLoginCheck(isChecked: Boolean) {
        removeFieldListeners()
        binding.loginCheckbox.isChecked = isChecked

        when {
             isChecked -> {
                 binding.saveButton.setText(R.string.verify)
                 binding.saveButton.setOnClickListener { bus.post(VerifyPhoneClickEvent(getPhoneNumber())) }
             }
            else -> {
                binding.saveButton.setText(R.string.save)
                binding.saveButton.setOnClickListener { onSaveClicked() }
                if (binding.smsCheckbox.isChecked) {
                    binding.smsCheckbox.isChecked = false
                }
            }

        }
        setFieldListeners()
    }
}
