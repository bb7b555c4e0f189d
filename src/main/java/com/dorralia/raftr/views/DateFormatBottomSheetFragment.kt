/*
 * Shows the two formats as rows, marking the one passed in, or the month-first one when none is
 * passed. A tap gives the listener the format key, not the displayed pattern, and closes the
 * sheet.
 */
package com.dorralia.raftr.views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.dorralia.raftr.R
import com.dorralia.raftr.databinding.FragmentOptionsBottomSheetBinding
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * Month-first ("us") or day-first ("eu") dates. The current format comes in the "date_format"
 * argument; the chosen one goes to the listener.
 */
class DateFormatBottomSheetFragment : BottomSheetDialogFragment() {

    interface DateFormatOptionsMenuListener {
        fun onDateFormatSelected(dateFormat: String)
    }

    /**
     * Set through setListener and not kept in the arguments, so a recreated sheet closes on a tap
     * without reporting the choice.
     */
    private var listener: DateFormatOptionsMenuListener? = null
    private lateinit var binding: FragmentOptionsBottomSheetBinding

    fun setListener(listener: DateFormatOptionsMenuListener) {
        this.listener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentOptionsBottomSheetBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.sheetTitle.setText(R.string.date_format)
        // An argument other than "us" or "eu" marks neither row.
        val current = arguments?.getString(DATE_FORMAT) ?: US
        listOf(US to "MM/DD/YYYY", EU to "DD/MM/YYYY").forEach { (format, label) ->
            binding.optionsContainer.addOptionRow(label, format == current) {
                listener?.onDateFormatSelected(format)
                dismiss()
            }
        }
    }

    private companion object {
        const val DATE_FORMAT = "date_format"
        const val US = "us"
        const val EU = "eu"
    }
}
