/*
 * Base class for bottom sheets that fill the screen. When the dialog shows, it stretches the
 * sheet's container to full height and forces it expanded, with the collapsed state skipped.
 * Subclasses supply bindingInflater, which onCreateView calls, and setupView, which runs in
 * onViewCreated once the binding exists. The binding lives only from onCreateView to
 * onDestroyView.
 */
package com.dorralia.raftr.views

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewbinding.ViewBinding
import com.dorralia.raftr.base.BaseViewModel
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * A bottom sheet that opens expanded over the whole screen. Subclasses give the binding's
 * inflater and set their views up in [setupView].
 */
abstract class FullScreenBottomSheetFragment<B : ViewBinding> : BottomSheetDialogFragment() {

    abstract val bindingInflater: (LayoutInflater, ViewGroup?, Boolean) -> B
    abstract val viewModel: BaseViewModel?

    private var _binding: B? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, so use it only from setupView and
     * code that runs while the view exists.
     */
    protected val binding: B
        get() = _binding!!

    abstract fun setupView()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        dialog.setOnShowListener {
            // design_bottom_sheet is the sheet container inside BottomSheetDialog. If it is not
            // found, the sheet keeps its default size.
            val sheet = dialog.findViewById<View>(com.dorralia.raftr.R.id.design_bottom_sheet) ?: return@setOnShowListener
            sheet.layoutParams = sheet.layoutParams.apply { height = ViewGroup.LayoutParams.MATCH_PARENT }
            BottomSheetBehavior.from(sheet).apply {
                // With collapsing skipped, dragging the sheet down hides it instead of stopping at
                // a peek height.
                skipCollapsed = true
                state = BottomSheetBehavior.STATE_EXPANDED
            }
        }
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = bindingInflater(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupView()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }
}
