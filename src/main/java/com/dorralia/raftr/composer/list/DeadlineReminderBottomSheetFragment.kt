/*
 * Shows a task's reminder choices as a bottom sheet. newInstance stores the availability flags,
 * the chosen flags and one callback per row in fields, onViewCreated passes each row to setRow,
 * and a tap runs that row's callback and closes the sheet. Every value comes from newInstance. A
 * sheet built any other way shows only the hour and no-reminder rows, with no check marks and
 * callbacks that do nothing.
 */
package com.dorralia.raftr.composer.list

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.dorralia.raftr.base.BaseBottomSheetDialogFragment
import com.dorralia.raftr.databinding.FragmentDeadlineReminderBinding

/**
 * When a task's reminder goes out. The hour and no-reminder rows are always offered and their
 * flags mark them as chosen; the day rows are offered only when the deadline is far enough away.
 */
class DeadlineReminderBottomSheetFragment : BaseBottomSheetDialogFragment() {

    private lateinit var binding: FragmentDeadlineReminderBinding

    private var oneHourSelected = false
    private var oneDayAvailable = false
    private var oneDaySelected = false
    private var twoDaysAvailable = false
    private var twoDaysSelected = false
    private var noReminderSelected = false
    private var onOneHour: () -> Unit = {}
    private var onOneDay: () -> Unit = {}
    private var onTwoDays: () -> Unit = {}
    private var onNoReminder: () -> Unit = {}

    companion object {
        fun newInstance(
            showOneHourOption: Boolean,
            onOneHourClicked: () -> Unit,
            showOneDayOption: Boolean,
            isOneDayOptionSelected: Boolean,
            onOneDayClicked: () -> Unit,
            showTwoDaysOption: Boolean,
            isTwoDaysOptionSelected: Boolean,
            onTwoDaysClicked: () -> Unit,
            showNoReminderOption: Boolean,
            onNoReminderClicked: () -> Unit
        ) = DeadlineReminderBottomSheetFragment().apply {
            // The showOneHourOption and showNoReminderOption arguments become selected flags,
            // which only show the check mark. Those two rows are shown whatever the arguments are.
            oneHourSelected = showOneHourOption
            onOneHour = onOneHourClicked
            oneDayAvailable = showOneDayOption
            oneDaySelected = isOneDayOptionSelected
            onOneDay = onOneDayClicked
            twoDaysAvailable = showTwoDaysOption
            twoDaysSelected = isTwoDaysOptionSelected
            onTwoDays = onTwoDaysClicked
            noReminderSelected = showNoReminderOption
            onNoReminder = onNoReminderClicked
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentDeadlineReminderBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setRow(binding.oneHourButton, binding.oneHourCheck, true, oneHourSelected, onOneHour)
        setRow(binding.oneDayButton, binding.oneDayCheck, oneDayAvailable, oneDaySelected, onOneDay)
        setRow(binding.twoDaysButton, binding.twoDaysCheck, twoDaysAvailable, twoDaysSelected, onTwoDays)
        setRow(binding.noReminderButton, binding.noReminderCheck, true, noReminderSelected, onNoReminder)
    }

    /**
     * available hides or shows the whole row. selected only hides or shows the check mark inside
     * it, so available = false with selected = true still hides both. The callback runs first, and
     * the sheet is dismissed after it.
     */
    private fun setRow(row: View, check: View, available: Boolean, selected: Boolean, callback: () -> Unit) {
        row.visibility = if (available) View.VISIBLE else View.GONE
        check.visibility = if (selected) View.VISIBLE else View.GONE
        row.setOnClickListener {
            callback()
            dismiss()
        }
    }
}
