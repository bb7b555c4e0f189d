/*
 * Bottom sheet that reports how many attendees were checked in and offers an OK button that
 * dismisses it. The count travels in the arguments bundle set by newInstance, so it is still there
 * when the fragment is recreated. The view model is null.
 */
package com.dorralia.raftr.checkin.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.dorralia.raftr.R
import com.dorralia.raftr.base.BaseBottomSheetDialogFragment
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.databinding.FragmentAllCheckInBinding
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.ThemeUtils

class AllCheckedInBottomSheetFragment : BaseBottomSheetDialogFragment() {

    private lateinit var binding: FragmentAllCheckInBinding

    companion object {
        private const val COUNT = "count"

        /**
         * Use this rather than the constructor: the count must be in arguments, where
         * onViewCreated reads it.
         */
        fun newInstance(count: Int) : AllCheckedInBottomSheetFragment {
            val args = Bundle()
            args.putInt(COUNT, count)
            val fragment = AllCheckedInBottomSheetFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentAllCheckInBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // With no arguments the count is 0; getInt also returns 0 if the key is absent.
        val count = arguments?.getInt(COUNT) ?: 0

        ThemeUtils.setBackgroundTintListColor(binding.okButton, ColorHelper.primaryColor)

        // count is passed twice, once to pick the plural form and once to fill the text, so 1
        // yields the singular wording with "1".
        binding.atteendsCheckedOut.text = resources.getQuantityString(
            R.plurals.attendees_checked_in, count, count
        )
        binding.okButton.setOnClickListener {
            dismiss()
        }
    }

    override fun getViewModel(): BaseViewModel? {
        return null
    }
}
