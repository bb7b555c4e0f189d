/*
 * Lets the user pick one of three standard pronouns, or ask for a custom one, from a bottom sheet.
 * The constructor receives both callbacks and the pronoun string currently stored. onViewCreated
 * checks the matching radio button first. Each standard row then checks its radio, passes the
 * matching PreferredPronouns value to callbackStandardOption and dismisses. The custom row only
 * calls callbackCustomOption and closes, leaving custom entry to the caller.
 */
package com.dorralia.raftr.views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.dorralia.raftr.api.entities.PreferredPronouns
import com.dorralia.raftr.databinding.FragmentPronounsOptionsBottonSheetBinding
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.ThemeUtils

class PronounsOptionsBottomSheetFragment(
    val callbackStandardOption: ((pronounSelected: String) -> Unit),
    val callbackCustomOption: (() -> Unit),
    private val pronoun: String?,
) : BottomSheetDialogFragment() {
    private lateinit var binding: FragmentPronounsOptionsBottonSheetBinding

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        binding =
            FragmentPronounsOptionsBottonSheetBinding.inflate(
                inflater,
                container,
                false,
            )

        return binding.root
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        val primaryColor = ColorHelper.getPrimaryColor()

        ThemeUtils.setCompoundButtonTint(binding.heHimRadio, primaryColor)
        ThemeUtils.setCompoundButtonTint(binding.sheHerRadio, primaryColor)
        ThemeUtils.setCompoundButtonTint(binding.theyThemRadio, primaryColor)

        // A null pronoun, or a string that equals none of the three values (such as a custom
        // pronoun), leaves all radios unchecked.
        if (pronoun != null) {
            if (pronoun == PreferredPronouns.HE_HIM.value) {
                binding.heHimRadio.isChecked = true
            } else if (pronoun == PreferredPronouns.SHE_HER.value) {
                binding.sheHerRadio.isChecked = true
            } else if (pronoun == PreferredPronouns.THEY_THEM.value) {
                binding.theyThemRadio.isChecked = true
            }
        }

        binding.heHimOption.setOnClickListener {
            // The radio is checked first, then the callback gets the enum's value string, then the
            // sheet closes.
            binding.heHimRadio.isChecked = true
            callbackStandardOption.invoke(PreferredPronouns.HE_HIM.value)
            dismiss()
        }

        binding.sheHerOption.setOnClickListener {
            binding.sheHerRadio.isChecked = true
            callbackStandardOption.invoke(PreferredPronouns.SHE_HER.value)
            dismiss()
        }

        binding.theyThemOption.setOnClickListener {
            binding.theyThemRadio.isChecked = true
            callbackStandardOption.invoke(PreferredPronouns.THEY_THEM.value)
            dismiss()
        }

        // No radio is checked here, since the custom value is handled entirely by the caller.
        binding.customOption.setOnClickListener {
            callbackCustomOption.invoke()
            dismiss()
        }
    }
}
