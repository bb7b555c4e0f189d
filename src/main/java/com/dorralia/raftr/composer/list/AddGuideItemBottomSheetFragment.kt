/*
 * Shows a bottom sheet of four choices for a new guide entry and hands the tapped choice back to
 * the caller. newInstance stores one callback per choice, onCreateView inflates the layout into
 * binding, and onViewCreated wires each option to select, which closes the sheet and then runs
 * that option's callback.
 */
package com.dorralia.raftr.composer.list

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.dorralia.raftr.base.BaseBottomSheetDialogFragment
import com.dorralia.raftr.databinding.FragmentAddGuideItemBinding

/** The kinds of entry a guide list can get: an item, a place, a person or a task. */
class AddGuideItemBottomSheetFragment : BaseBottomSheetDialogFragment() {

    /**
     * Set in onCreateView; onViewCreated reads it, so it must not be touched before the view
     * exists.
     */
    private lateinit var binding: FragmentAddGuideItemBinding

    /**
     * Each callback defaults to a no-op. These are plain fields, not fragment arguments, so a
     * sheet the system recreates gets the no-op defaults back and its options do nothing.
     */
    private var addItemClicked: () -> Unit = {}
    private var addPlaceClicked: () -> Unit = {}
    private var addPersonClicked: () -> Unit = {}
    private var addTaskClicked: () -> Unit = {}

    companion object {
        fun newInstance(
            addItemClicked: () -> Unit,
            addPlaceClicked: () -> Unit,
            addPersonClicked: () -> Unit,
            addTaskClicked: () -> Unit
        ) = AddGuideItemBottomSheetFragment().apply {
            this.addItemClicked = addItemClicked
            this.addPlaceClicked = addPlaceClicked
            this.addPersonClicked = addPersonClicked
            this.addTaskClicked = addTaskClicked
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentAddGuideItemBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.addItemOption.setOnClickListener { select(addItemClicked) }
        binding.addPlaceOption.setOnClickListener { select(addPlaceClicked) }
        binding.addPersonOption.setOnClickListener { select(addPersonClicked) }
        binding.addTaskOption.setOnClickListener { select(addTaskClicked) }
    }

    /**
     * Dismisses before calling back, the reverse of the order in AddMoreFieldsBottomSheetFragment.
     */
    private fun select(callback: () -> Unit) {
        dismiss()
        callback()
    }
}
