/*
 * Offers two actions for a post's media as a bottom sheet: adding more media and viewing all of
 * it. newInstance puts both callbacks and the add flag in fields, and onViewCreated wires them to
 * the two rows. Each tap closes the sheet before running its callback. A sheet made without
 * newInstance shows the add row and does nothing on either tap.
 */
package com.dorralia.raftr.composer.media

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.dorralia.raftr.base.BaseBottomSheetDialogFragment
import com.dorralia.raftr.databinding.FragmentComposerMediaOptionsBinding

/** Options for the several media items of a post being composed: add more, or see them all. */
class ComposerMediaOptionsBottomSheetFragment : BaseBottomSheetDialogFragment() {

    private lateinit var binding: FragmentComposerMediaOptionsBinding
    private var onAddMedia: () -> Unit = {}
    private var onViewAll: () -> Unit = {}
    private var showAddOption = true

    companion object {
        fun newInstance(onAddMedia: () -> Unit, onViewAll: () -> Unit, showAddOption: Boolean) =
            ComposerMediaOptionsBottomSheetFragment().apply {
                this.onAddMedia = onAddMedia
                this.onViewAll = onViewAll
                this.showAddOption = showAddOption
            }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentComposerMediaOptionsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // When the add row is hidden, only the view-all row remains.
        binding.addMediaOption.visibility = if (showAddOption) View.VISIBLE else View.GONE
        binding.addMediaOption.setOnClickListener {
            dismiss()
            onAddMedia()
        }
        binding.viewAllOption.setOnClickListener {
            dismiss()
            onViewAll()
        }
    }
}
