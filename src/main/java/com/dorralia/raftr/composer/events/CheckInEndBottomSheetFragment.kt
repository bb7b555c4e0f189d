/*
 * A bottom sheet that picks how long after an event check-in ends: an amount, a unit, and whether
 * it counts from the event's end or start. newInstance puts the starting values in the arguments
 * bundle and attaches the callback directly to the instance. onViewCreated reads the bundle into
 * three fields, fills three NumberPickers and wires their listeners to overwrite those fields.
 * onDismiss then passes the current field values to the callback. The callback is not in the
 * bundle, so a fragment the system recreates has no callback and reports nothing.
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
import com.dorralia.raftr.databinding.FragmentCheckInEndBinding

class CheckInEndBottomSheetFragment : BaseBottomSheetDialogFragment() {

    private lateinit var binding: FragmentCheckInEndBinding
    /**
     * 10 is only a placeholder; onViewCreated replaces it with the bundle value, which also
     * defaults to 10.
     */
    private var time = 10
    private lateinit var unit: String
    private lateinit var endMoment: String
    /**
     * Receives the amount, the unit string and the end-moment string, in that order.
     */
    private lateinit var callbackSelectCheckInStart: (Int, String, String) -> Unit

    override fun getViewModel(): BaseViewModel? = null

    companion object {
        private const val SELECTED_TIME = "selected"
        private const val SELECTED_UNIT = "unit"
        private const val SELECTED_END = "end"

        fun newInstance(
            time: Int,
            unit: String,
            end: String,
            callback: (Int, String, String) -> Unit
        ): CheckInEndBottomSheetFragment {
            val args = Bundle()
            args.putInt(SELECTED_TIME, time)
            args.putString(SELECTED_UNIT, unit)
            args.putString(SELECTED_END, end)

            val fragment = CheckInEndBottomSheetFragment()
            fragment.arguments = args
            // Stored on the instance rather than in args, so it does not survive recreation of the
            // fragment.
            fragment.callbackSelectCheckInStart = callback

            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        binding = FragmentCheckInEndBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        time = requireArguments().getInt(SELECTED_TIME, 10)
        unit = requireArguments().getString(SELECTED_UNIT, getString(R.string.min))
        endMoment = requireArguments().getString(SELECTED_END, getString(R.string.after_event_ends))

        val intervals = arrayOf(
            getString(R.string.min_title),
            getString(R.string.hours_title),
            getString(R.string.days_title),
            getString(R.string.weeks_title)
        )

        val rules = arrayOf(
            getString(R.string.after_end),
            getString(R.string.after_start)
        )

        // The amount picker offers 1 to 100 and starts at the passed time.
        binding.endInterval.apply {
            minValue = 1
            maxValue = 100
            value = time
            setOnValueChangedListener(NumberPicker.OnValueChangeListener { picker, oldVal, newVal ->
                time = newVal
            })
        }

        // minValue stays at its default of 0, so maxValue 3 gives four positions, one for each
        // entry in intervals, as displayedValues needs.
        binding.endIntervalType.apply {
            maxValue = 3
            displayedValues = intervals
            value = getIntervalTypeValue(requireContext(), unit)
            setOnValueChangedListener(NumberPicker.OnValueChangeListener { picker, oldVal, newVal ->
                unit = getIntervalTypeString(requireContext(), intervals[newVal])
            })
        }

        // Two positions: 0 for the after_end label and 1 for the after_start label.
        binding.endIntervalAfter.apply {
            maxValue = 1
            displayedValues = rules
            value = getIntervalAfterValue(endMoment)
            setOnValueChangedListener(NumberPicker.OnValueChangeListener { picker, oldVal, newVal ->
                endMoment =
                    if (rules[newVal] == (getString(R.string.after_end))) getString(R.string.after_event_ends)
                    else getString(R.string.after_event_begins)
            })
        }
    }

    /**
     * Only after_event_begins maps to 1; after_event_ends and any other string select position 0.
     */
    private fun getIntervalAfterValue(type: String): Int = when (type) {
        getString(R.string.after_event_begins) -> 1
        else -> 0
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Fires on every dismiss, even if nothing changed, and then reports the initial values.
        if (::callbackSelectCheckInStart.isInitialized) callbackSelectCheckInStart(time, unit, endMoment)
    }

}
