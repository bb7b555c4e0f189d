/*
 * A bottom sheet for choosing one of four check-out modes, mirroring the check-in sheet with its
 * own set of integer codes. newInstance puts the current code into the arguments bundle and keeps
 * the callback in a field. onViewCreated reads that code back, makes the matching check mark
 * visible and tints the matching icon with the background color. Each of the four buttons passes
 * its constant to onTypeSelected, which invokes the callback if one is present and then dismisses
 * the sheet.
 */
package com.dorralia.raftr.composer.events

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import com.dorralia.raftr.R
import com.dorralia.raftr.base.BaseBottomSheetDialogFragment
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.databinding.FragmentCheckOutTypeBinding
import com.dorralia.raftr.utils.ThemeUtils

class CheckOutTypeBottomSheetFragment: BaseBottomSheetDialogFragment()  {

    /**
     * Valid only between onCreateView and the destruction of the view; onViewCreated and the click
     * listeners rely on it already being inflated.
     */
    private lateinit var binding: FragmentCheckOutTypeBinding
    private lateinit var callbackSelectType: (type: Int) -> Unit

    companion object {

        /**
         * AUTOMATIC is 1 and is also the fallback when no selection argument exists. These values
         * reuse the numbers of the check-in codes but name different modes, so the two sets must
         * not be mixed.
         */
        const val AUTOMATIC = 1
        const val NO_VERIFICATION = 2
        const val QR_CODE = 3
        const val ADMIN_ONLY = 4

        private const val SELECTED = "selected"

        /**
         * The selected code is stored in the arguments bundle. callbackSelectType is lateinit and
         * assigned only here, so an instance built any other way (including one recreated by the
         * system) dismisses without reporting a selection.
         */
        fun newInstance(selected: Int, callback: (type: Int) -> Unit) =
            CheckOutTypeBottomSheetFragment().apply {
                arguments = Bundle().apply {
                    putInt(SELECTED, selected)
                }
                this.callbackSelectType = callback
            }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        binding = FragmentCheckOutTypeBinding.inflate(inflater, container, false)

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Example: selected = 2 shows noVerificationCheck and tints noVerificationIcon. A value
        // such as 0 or 5 hits no branch, leaving every check mark in its inflated state.
        when (requireArguments().getInt(SELECTED, AUTOMATIC)) {
            AUTOMATIC -> {
                binding.automaticCheck.visibility = View.VISIBLE
                ThemeUtils.setImageTintColor(binding.automaticIcon, ContextCompat.getColor(requireContext(),
                    R.color.background))
            }
            NO_VERIFICATION -> {
                binding.noVerificationCheck.visibility = View.VISIBLE
                ThemeUtils.setImageTintColor(binding.noVerificationIcon, ContextCompat.getColor(requireContext(),
                    R.color.background))
            }
            QR_CODE -> {
                binding.qrCheck.visibility = View.VISIBLE
                ThemeUtils.setImageTintColor(binding.qrIcon, ContextCompat.getColor(requireContext(),
                    R.color.background))
            }
            ADMIN_ONLY -> {
                binding.adminCheck.visibility = View.VISIBLE
                ThemeUtils.setImageTintColor(binding.adminIcon, ContextCompat.getColor(requireContext(),
                    R.color.background))
            }
        }

        // Listeners are attached whatever the selection was, so the user can reconfirm the current
        // mode. Each lambda passes a fixed constant, so the order of these assignments does not
        // matter.
        binding.noVerificationButton.setOnClickListener { onTypeSelected(NO_VERIFICATION) }

        binding.automaticButton.setOnClickListener { onTypeSelected(AUTOMATIC) }

        binding.qrButton.setOnClickListener { onTypeSelected(QR_CODE) }

        binding.adminButton.setOnClickListener { onTypeSelected(ADMIN_ONLY) }

    }

    private fun onTypeSelected(option: Int) {
        // When a callback is set, the caller receives the code before the sheet is dismissed.
        if (::callbackSelectType.isInitialized) callbackSelectType(option)
        dismiss()
    }
    /**
     * No view model is needed because all input comes through the arguments and the callback.
     */
    override fun getViewModel(): BaseViewModel? {
        return null
    }
}
