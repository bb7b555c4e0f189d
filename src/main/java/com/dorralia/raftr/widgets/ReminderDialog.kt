package com.dorralia.raftr.widgets

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.dorralia.raftr.R
import com.dorralia.raftr.databinding.FragmentOptionsBottomSheetBinding
import com.dorralia.raftr.views.addOptionRow
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * When to remind voters before a poll closes. Options use the reminder codes of the backend:
 * 0 none, 1 one hour, 2 one day, 4 two days, 3 one week before.
 */
class ReminderDialog : BottomSheetDialogFragment() {

    interface ReminderListener {
        fun onReminderSelected(option: Int)
    }

    private var selectedOption = 0
    private var listener: ReminderListener? = null
    private lateinit var binding: FragmentOptionsBottomSheetBinding

    fun setListener(listener: ReminderListener?) {
        this.listener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentOptionsBottomSheetBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A sheet that the system recreates has no listener, so it closes at once.
        if (listener == null) {
            dismiss()
            return
        }
        binding.sheetTitle.setText(R.string.remind_voters)
        listOf(
            0 to R.string.no_reminder,
            1 to R.string.one_hour_before,
            2 to R.string.one_day_before,
            4 to R.string.two_days_before,
            3 to R.string.one_week_before,
        ).forEach { (option, label) ->
            binding.optionsContainer.addOptionRow(getString(label), option == selectedOption) {
                listener?.onReminderSelected(option)
                dismiss()
            }
        }
    }

    companion object {
        fun newInstance(selectedOption: Int) = ReminderDialog().apply { this.selectedOption = selectedOption }
    }
}
