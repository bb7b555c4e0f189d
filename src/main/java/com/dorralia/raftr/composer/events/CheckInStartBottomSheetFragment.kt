/*
 * A bottom sheet that picks how long before an event check-in opens, as an amount and a unit.
 * newInstance stores the starting amount and unit in the arguments bundle and attaches the
 * callback straight to the instance. onViewCreated reads them back, sets up two NumberPickers and
 * lets their listeners overwrite the fields. onDismiss passes the latest pair to the callback. A
 * recreated fragment has no callback, so the isInitialized check skips the call.
 */
package com.dorralia.raftr.composer.events

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.NumberPicker

import com.dorralia.raftr.R
import com.dorralia.raftr.base.BaseBottomSheetDialogFragment
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.databinding.FragmentCheckInStartBinding

class CheckInStartBottomSheetFragment : BaseBottomSheetDialogFragment() {

    private lateinit var binding: FragmentCheckInStartBinding
    /**
     * Placeholder only; onViewCreated loads the bundle value, whose default is also 30.
     */
    private var time = 30
    private lateinit var unit: String
    private lateinit var callbackSelectCheckInStart: (Int, String) -> Unit

    override fun getViewModel(): BaseViewModel? = null

    companion object {
        private const val SELECTED_TIME = "selected"
        private const val SELECTED_UNIT = "unit"

        fun newInstance(
            time: Int,
            unit: String,
            callback: (Int, String) -> Unit
        ): CheckInStartBottomSheetFragment {
            val args = Bundle()
            args.putInt(SELECTED_TIME, time)
            args.putString(SELECTED_UNIT, unit)

            val fragment = CheckInStartBottomSheetFragment()
            fragment.arguments = args
            // Kept outside the bundle, so it is lost if the system rebuilds the fragment.
            fragment.callbackSelectCheckInStart = callback

            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        binding = FragmentCheckInStartBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        time = requireArguments().getInt(SELECTED_TIME, 30)
        // A missing unit falls back to the R.string.min text.
        unit = requireArguments().getString(SELECTED_UNIT, getString(R.string.min))

        val intervals = arrayOf(
            getString(R.string.min_title),
            getString(R.string.hours_title),
            getString(R.string.days_title),
            getString(R.string.weeks_title)
        )

        // Amounts run from 1 to 100, starting at the passed time.
        binding.startInterval.apply {
            minValue = 1
            maxValue = 100
            value = time
            setOnValueChangedListener(NumberPicker.OnValueChangeListener { picker, oldVal, newVal ->
                time = newVal
            })
        }

        // With minValue at its default of 0, maxValue 3 yields four positions matching the four
        // interval titles.
        binding.startIntervalType.apply {
            maxValue = 3
            displayedValues = intervals
            value = getIntervalTypeValue(requireContext(), unit)
            setOnValueChangedListener(NumberPicker.OnValueChangeListener { picker, oldVal, newVal ->
                unit = getIntervalTypeString(requireContext(), intervals[newVal])
            })
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Reports the current pair on every dismissal, including when the user made no change.
        if (::callbackSelectCheckInStart.isInitialized) callbackSelectCheckInStart(time, unit)
    }
}
