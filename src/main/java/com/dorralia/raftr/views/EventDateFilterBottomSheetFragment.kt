package com.dorralia.raftr.views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.dorralia.raftr.R
import com.dorralia.raftr.databinding.FragmentOptionsBottomSheetBinding
import com.dorralia.raftr.events.eventsmap.DateFilterSelectedEvent
import com.dorralia.raftr.utils.BusProvider
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * The date ranges events can be filtered by. The chosen one is posted as DateFilterSelectedEvent
 * for the screen's presenter; [mode] is the search mode of the screen that opened it, if any.
 */
class EventDateFilterBottomSheetFragment(private val mode: String = "") : BottomSheetDialogFragment() {

    enum class DateFilter(val label: Int) {
        Upcoming(R.string.upcoming),
        Today(R.string.today),
        Tomorrow(R.string.tomorrow),
        ThisWeek(R.string.this_week),
        ThisWeekend(R.string.this_weekend),
        NextWeek(R.string.next_week),
        PickDate(R.string.pick_date),
    }

    private lateinit var binding: FragmentOptionsBottomSheetBinding

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentOptionsBottomSheetBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.sheetTitle.setText(R.string.date)
        // Searches look at past content too, so "upcoming" only applies outside a search.
        DateFilter.values()
            .filter { mode.isEmpty() || it != DateFilter.Upcoming }
            .forEach { filter ->
                binding.optionsContainer.addOptionRow(getString(filter.label)) {
                    BusProvider.getInstance().post(DateFilterSelectedEvent(filter))
                    dismiss()
                }
            }
    }
}
