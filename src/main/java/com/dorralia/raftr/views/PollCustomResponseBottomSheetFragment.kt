/*
 * Shows two rows, allow with review and allow without review, marks the one that matches the
 * current setting, and calls the matching callback before closing. Create it through newInstance:
 * the flag goes into the arguments bundle, while the callbacks are set as plain fields.
 */
package com.dorralia.raftr.views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.dorralia.raftr.R
import com.dorralia.raftr.databinding.FragmentOptionsBottomSheetBinding
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/** Whether voters' own poll options need the author's review first; the current choice is marked. */
class PollCustomResponseBottomSheetFragment : BottomSheetDialogFragment() {
    private lateinit var binding: FragmentOptionsBottomSheetBinding
    /**
     * The callbacks are not in the arguments, so a sheet the system recreates has them null. The
     * ?.invoke calls then do nothing, and the row just closes the sheet.
     */
    private var callbackWithReview: (() -> Unit)? = null
    private var callbackWithoutReview: (() -> Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentOptionsBottomSheetBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.sheetTitle.visibility = View.GONE
        // requireArguments throws if the sheet was created without newInstance.
        val withReview = requireArguments().getBoolean(WITH_REVIEW)
        binding.optionsContainer.addOptionRow(getString(R.string.allow_with_my_review), withReview) {
            callbackWithReview?.invoke()
            dismiss()
        }
        // The two marks are opposites, so exactly one row is bold.
        binding.optionsContainer.addOptionRow(getString(R.string.allow_without_my_review), !withReview) {
            callbackWithoutReview?.invoke()
            dismiss()
        }
    }

    companion object {
        private const val WITH_REVIEW = "with_review"

        fun newInstance(
            withReview: Boolean,
            callbackWithReview: () -> Unit,
            callbackWithoutReview: () -> Unit,
        ) = PollCustomResponseBottomSheetFragment().apply {
            arguments = Bundle().apply { putBoolean(WITH_REVIEW, withReview) }
            this.callbackWithReview = callbackWithReview
            this.callbackWithoutReview = callbackWithoutReview
        }
    }
}
