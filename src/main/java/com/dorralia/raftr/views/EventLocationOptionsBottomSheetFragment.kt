/*
 * Shows a sheet titled with the location's name, or its address when it has no name, with two
 * option rows built by addOptionRow. Get directions hands a geo: query to whatever app can show
 * it, and copy address puts the address on the clipboard and confirms it with a toast. Both rows
 * close the sheet after acting.
 */
package com.dorralia.raftr.views

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Location
import com.dorralia.raftr.databinding.FragmentOptionsBottomSheetBinding
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/** What to do with an event's location: get directions in a maps app, or copy the address. */
class EventLocationOptionsBottomSheetFragment(private val location: Location) : BottomSheetDialogFragment() {
    private lateinit var binding: FragmentOptionsBottomSheetBinding

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentOptionsBottomSheetBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.sheetTitle.text = location.name ?: location.address
        binding.optionsContainer.addOptionRow(getString(R.string.get_directions)) {
            openDirections()
            dismiss()
        }
        binding.optionsContainer.addOptionRow(getString(R.string.copy_address)) {
            val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // The clip's label is the name, which may be null, and its text is the address,
            // falling back to the name.
            clipboard.setPrimaryClip(ClipData.newPlainText(location.name, location.address ?: location.name))
            Toast.makeText(requireContext(), R.string.address_copied, Toast.LENGTH_SHORT).show()
            dismiss()
        }
    }

    private fun openDirections() {
        // Coordinates win over text: latitude 51.5 and longitude -0.12 give the query
        // "51.5,-0.12". Only when either one is null does the query fall back to the address and
        // then the name; with neither, it returns without opening anything.
        val query = if (location.latitude != null && location.longitude != null) {
            "${location.latitude},${location.longitude}"
        } else {
            location.address ?: location.name ?: return
        }
        // The 0,0 point with a q parameter asks the maps app to search for the query. Uri.encode
        // escapes spaces and other reserved characters so the query survives as one parameter.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(query)))
        // resolveActivity is null when no installed app handles geo: URIs, so nothing starts and
        // no ActivityNotFoundException is thrown. The caller still dismisses the sheet.
        if (intent.resolveActivity(requireContext().packageManager) != null) startActivity(intent)
    }
}
