package com.dorralia.raftr.eventsfeed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.dorralia.raftr.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/** Confirms that an event was saved to the user's schedule and offers to show the schedule. */
class SavedInterestBottomSheetFragment(
    private val onSeeMySchedule: (() -> Unit)? = null
) : BottomSheetDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // A sheet that the system recreates has no callback, so it closes at once.
        if (onSeeMySchedule == null) dismiss()
        val context = inflater.context
        val padding = (16 * context.resources.displayMetrics.density).toInt()
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            addView(TextView(context).apply { setText(R.string.event_saved_to_schedule) })
            addView(Button(context).apply {
                setText(R.string.see_my_schedule)
                setOnClickListener {
                    onSeeMySchedule?.invoke()
                    dismiss()
                }
            })
        }
    }
}
