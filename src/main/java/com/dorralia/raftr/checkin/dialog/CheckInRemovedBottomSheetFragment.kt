/*
 * Bottom sheet confirming that a check-in was removed. It takes no arguments, tints the OK button
 * with the primary color, and closes when OK is tapped. The view model is null.
 */
package com.dorralia.raftr.checkin.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.dorralia.raftr.base.BaseBottomSheetDialogFragment
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.databinding.FragmentCheckInRemovedBinding
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.ThemeUtils

class CheckInRemovedBottomSheetFragment : BaseBottomSheetDialogFragment() {

    private lateinit var binding: FragmentCheckInRemovedBinding

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentCheckInRemovedBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The tint is applied on each view creation, so the button follows the current primary
        // color.
        ThemeUtils.setBackgroundTintListColor(binding.okButton, ColorHelper.primaryColor)

        binding.okButton.setOnClickListener {
            dismiss()
        }
    }

    override fun getViewModel(): BaseViewModel? {
        return null
    }
}
