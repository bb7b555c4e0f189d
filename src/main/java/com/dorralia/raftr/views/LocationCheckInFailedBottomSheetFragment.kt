/*
 * Shows a title, then a message naming the event's location, and then an OK row drawn as selected
 * that closes the sheet. The message falls back to a generic phrase when the event has no location
 * or its location has no name.
 */
package com.dorralia.raftr.views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Event
import com.dorralia.raftr.databinding.FragmentOptionsBottomSheetBinding
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/** Tells the attendee that a location check-in failed because they are too far from the event. */
class LocationCheckInFailedBottomSheetFragment(private val event: Event) : BottomSheetDialogFragment() {
    private lateinit var binding: FragmentOptionsBottomSheetBinding

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentOptionsBottomSheetBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.sheetTitle.setText(R.string.location_check_in_failed_title)
        val place = event.location?.name ?: getString(R.string.the_event_location)
        // The message is added as an option row whose click does nothing, so it reads as plain
        // text while reusing the shared options layout.
        binding.optionsContainer.addOptionRow(getString(R.string.location_check_in_failed_message, place)) { }
        binding.optionsContainer.addOptionRow(getString(R.string.ok), selected = true) { dismiss() }
    }
}
