/*
 * Shows a bottom sheet where the user picks one of three privacy levels for a channel and returns
 * the choice through a callback. The constructor's starting value checks the matching radio button
 * when the view is built. Tapping a row checks its radio, clears the other two and stores the
 * matching constant in channelPrivacy. The save button turns on once any radio is checked. Saving
 * passes the stored value to the callback and closes the sheet.
 */
package com.dorralia.raftr.channelComposer

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.dorralia.raftr.databinding.FragmentChannelPrivacyBottomSheetBinding
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.ThemeUtils

/**
 * channelPrivacy starts as the caller's value and is overwritten on each row tap, so it always
 * holds the current selection.
 */
class ChannelPrivacyBottomSheetFragment(
    val callbackPrivacySelected: (privacySelected: Int) -> Unit,
    private var channelPrivacy: Int)
    : BottomSheetDialogFragment() {

    private lateinit var binding: FragmentChannelPrivacyBottomSheetBinding

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentChannelPrivacyBottomSheetBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ThemeUtils.setCompoundButtonTint(binding.privacyPublicRadio, ColorHelper.primaryColor)
        ThemeUtils.setCompoundButtonTint(binding.privacyPrivateRadio, ColorHelper.primaryColor)
        ThemeUtils.setCompoundButtonTint(binding.privacySecretRadio, ColorHelper.primaryColor)
        binding.privacyPublicContainer.setOnClickListener { onPublicClicked() }
        binding.privacyPrivateContainer.setOnClickListener { onPrivateClicked() }
        binding.privacySecretContainer.setOnClickListener { onSecretClicked() }
        binding.saveButton.setOnClickListener { onSaveClicked() }

        // 1 = public, 2 = private, 3 = secret
        when (channelPrivacy) {
            ChannelComposerFragment.PRIVACY_PUBLIC -> binding.privacyPublicRadio.isChecked = true
            ChannelComposerFragment.PRIVACY_PRIVATE -> binding.privacyPrivateRadio.isChecked = true
            ChannelComposerFragment.PRIVACY_SECRET -> binding.privacySecretRadio.isChecked = true
        }

        checkSaveAvailability()
    }

    /**
     * Each row handler sets all three radios explicitly, which keeps exactly one of them checked
     * after any tap.
     */
    private fun onPublicClicked() {
        binding.privacyPublicRadio.isChecked = true
        binding.privacyPrivateRadio.isChecked = false
        binding.privacySecretRadio.isChecked = false
        channelPrivacy = ChannelComposerFragment.PRIVACY_PUBLIC
        checkSaveAvailability()
    }

    private fun onPrivateClicked() {
        binding.privacyPublicRadio.isChecked = false
        binding.privacyPrivateRadio.isChecked = true
        binding.privacySecretRadio.isChecked = false
        channelPrivacy = ChannelComposerFragment.PRIVACY_PRIVATE
        checkSaveAvailability()
    }

    private fun onSecretClicked() {
        binding.privacyPublicRadio.isChecked = false
        binding.privacyPrivateRadio.isChecked = false
        binding.privacySecretRadio.isChecked = true
        channelPrivacy = ChannelComposerFragment.PRIVACY_SECRET
        checkSaveAvailability()
    }

    /**
     * This method only ever turns the button on and never turns it off, so once any option has
     * been checked, saving stays available.
     */
    private fun checkSaveAvailability() {
        if (binding.privacyPublicRadio.isChecked || binding.privacyPrivateRadio.isChecked
            || binding.privacySecretRadio.isChecked) {
            ThemeUtils.setTextColor(binding.saveButton, ColorHelper.primaryColor)
            binding.saveButton.isEnabled = true
        }
    }

    /**
     * If the user saved without tapping a row, the callback receives the unchanged value from the
     * constructor.
     */
    private fun onSaveClicked() {
        callbackPrivacySelected(channelPrivacy)
        dismiss()
    }
}
