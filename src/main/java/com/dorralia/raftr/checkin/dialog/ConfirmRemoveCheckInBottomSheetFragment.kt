/*
 * Bottom sheet that asks before removing a check-in. The caller's action is passed to newInstance
 * and held only in a field, not in arguments. Remove runs that action and then dismisses, while
 * Cancel only dismisses. The cancel button uses a ten-percent shade of the primary color as its
 * background and the full primary color for its text.
 */
package com.dorralia.raftr.checkin.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.dorralia.raftr.base.BaseBottomSheetDialogFragment
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.databinding.FragmentConfirmRemoveCheckInBinding
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.ThemeUtils

class ConfirmRemoveCheckInBottomSheetFragment : BaseBottomSheetDialogFragment() {

    private lateinit var binding: FragmentConfirmRemoveCheckInBinding
    /**
     * The default only dismisses, so a sheet built without newInstance removes nothing.
     */
    private var callbackRemoved: () -> Unit = { dismiss() }

    companion object {

        fun newInstance(callbackRemoved: () -> Unit): ConfirmRemoveCheckInBottomSheetFragment {
            val args = Bundle()
            val fragment = ConfirmRemoveCheckInBottomSheetFragment()
            fragment.arguments = args
            // A lambda cannot go into the Bundle, so it is set on the instance; onViewCreated
            // handles the case where the sheet is recreated and the lambda is lost.
            fragment.callbackRemoved = callbackRemoved
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentConfirmRemoveCheckInBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A recreated sheet no longer holds the caller's callback, so it closes instead of offering remove.
        if (savedInstanceState != null) {
            dismiss()
            return
        }

        ThemeUtils.setBackgroundTintListColor(binding.cancelButton, ColorHelper.getTenPercentColor(ColorHelper.primaryColor))
        ThemeUtils.setTextColor(binding.cancelButton, ColorHelper.primaryColor)

        binding.cancelButton.setOnClickListener {
            dismiss()
        }
        binding.removeButton.setOnClickListener {
            // The callback runs before dismiss, while the sheet is still attached.
            callbackRemoved.invoke()
            dismiss()
        }
    }

    /**
     * This sheet has no view model and returns null.
     */
    override fun getViewModel(): BaseViewModel? {
        return null
    }
}
