/*
 * Shows one row for each SortBy value with the current order marked, and posts SortMembersEvent
 * with the tapped value on the bus before closing.
 */
package com.dorralia.raftr.views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.dorralia.raftr.R
import com.dorralia.raftr.databinding.FragmentOptionsBottomSheetBinding
import com.dorralia.raftr.events.members.SortMembersEvent
import com.dorralia.raftr.utils.BusProvider
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * How member lists are sorted. The chosen order is posted as SortMembersEvent. The enum names are
 * the backend's sort values ("ALPHABETICAL", "RECENT").
 */
class SortOrderSheetFragment(private val current: SortBy = SortBy.ALPHABETICAL) : BottomSheetDialogFragment() {

    /**
     * Each entry's label is the string resource shown on its row, and rows follow declaration
     * order.
     */
    enum class SortBy(val label: Int) {
        ALPHABETICAL(R.string.alphabetical),
        RECENT(R.string.recent),
    }

    private lateinit var binding: FragmentOptionsBottomSheetBinding

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentOptionsBottomSheetBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.sheetTitle.setText(R.string.sort_by)
        // values() yields ALPHABETICAL then RECENT. With the default current order, ALPHABETICAL
        // is the marked row.
        SortBy.values().forEach { sortBy ->
            binding.optionsContainer.addOptionRow(getString(sortBy.label), sortBy == current) {
                // Tapping the order that is already marked still posts the event.
                BusProvider.getInstance().post(SortMembersEvent(sortBy))
                dismiss()
            }
        }
    }
}
