/*
 * A bottom sheet that lets the user pick one of four check-in modes, each identified by an integer
 * code from the companion object. The caller creates it through newInstance with the current code
 * and a callback. The code travels in the arguments bundle, while the callback lives only in a
 * field. When the view is created, the matching row gets its check mark, and every button routes
 * its own code through onTypeSelected, which reports the choice and closes the sheet.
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
import com.dorralia.raftr.databinding.FragmentCheckInTypeBinding
import com.dorralia.raftr.utils.ThemeUtils

class CheckInTypeBottomSheetFragment: BaseBottomSheetDialogFragment() {

    /**
     * Assigned in onCreateView and read in onViewCreated and the click listeners, so it must not
     * be touched before the view is inflated.
     */
    private lateinit var binding: FragmentCheckInTypeBinding
    private lateinit var callbackSelectType: (type: Int) -> Unit

    companion object {

        /**
         * These codes (1 to 4) are what newInstance expects as selected and what the callback
         * receives. They differ from the check-out sheet's constants of the same names:
         * NO_VERIFICATION is 1 here but 2 there.
         */
        const val NO_VERIFICATION = 1
        const val QR_AND_LOCATION = 2
        const val QR_ONLY = 3
        const val ADMIN_ONLY = 4

        private const val SELECTED = "selected"

        /**
         * The selected code is stored in the arguments bundle. callbackSelectType is lateinit and
         * assigned only here, so an instance built any other way (including one recreated by the
         * system) dismisses without reporting a selection.
         */
        fun newInstance(selected: Int, callback: (type: Int) -> Unit) =
            CheckInTypeBottomSheetFragment().apply {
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

        binding = FragmentCheckInTypeBinding.inflate(inflater, container, false)

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A missing argument falls back to NO_VERIFICATION. A code outside 1 to 4 matches no
        // branch, so no check mark appears but the buttons still work. For example, selected = 3
        // makes only qrCheck visible and tints it with the background color.
        when (requireArguments().getInt(SELECTED,NO_VERIFICATION)) {
            NO_VERIFICATION -> {
                binding.noVerificationCheck.visibility = View.VISIBLE
                ThemeUtils.setImageTintColor(binding.noVerificationIcon,ContextCompat.getColor(requireContext(), R.color.background))
            }
            QR_AND_LOCATION -> {
                binding.qrAndLocationCheck.visibility = View.VISIBLE
                ThemeUtils.setImageTintColor(binding.qrAndLocationCheck,ContextCompat.getColor(requireContext(), R.color.background))
            }
            QR_ONLY -> {
                binding.qrCheck.visibility = View.VISIBLE
                ThemeUtils.setImageTintColor(binding.qrCheck,ContextCompat.getColor(requireContext(), R.color.background))
            }
            ADMIN_ONLY -> {
                binding.adminCheck.visibility = View.VISIBLE
                ThemeUtils.setImageTintColor(binding.adminCheck,ContextCompat.getColor(requireContext(), R.color.background))
            }
        }

        binding.noVerificationButton.setOnClickListener { onTypeSelected(NO_VERIFICATION) }

        binding.qrAndLocationButton.setOnClickListener { onTypeSelected(QR_AND_LOCATION) }

        binding.qrButton.setOnClickListener { onTypeSelected(QR_ONLY) }

        binding.adminButton.setOnClickListener { onTypeSelected(ADMIN_ONLY) }

    }

    private fun onTypeSelected(option: Int) {
        // The guard avoids an UninitializedPropertyAccessException when the callback was never
        // set, so the sheet can still be closed.
        if (::callbackSelectType.isInitialized) {
            callbackSelectType(option)
        }
        dismiss()
    }

    /**
     * The sheet keeps no state beyond its arguments and callback, so it supplies no view model.
     */
    override fun getViewModel(): BaseViewModel? {
        return null
    }
}
