/*
 * Reads the post and optional pass code from the arguments, which survive recreation. The
 * callbacks live in fields that only newInstance sets, so they are null on a recreated sheet.
 * onViewCreated adds one row per check-in method the event allows: manual check-in leaves the
 * sheet open, location opens a second sheet on top, and scanning closes it.
 */
package com.dorralia.raftr.views

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Event
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.common.extensions.getSerializableCompat
import com.dorralia.raftr.databinding.FragmentOptionsBottomSheetBinding
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * The ways an attendee can check in to the post's event, as the event allows: at once (manual),
 * by location, or by scanning the event's code. The attendee's pass code is shown for an admin to
 * scan. Closing the sheet calls the dismiss callback.
 */
class AttendeeCheckInBottomSheetFragment : BottomSheetDialogFragment() {
    private lateinit var binding: FragmentOptionsBottomSheetBinding
    /**
     * Every use of these callbacks is null-safe, so on a recreated sheet the rows do nothing,
     * except that the scan row still closes the sheet.
     */
    private var callbackCheckIn: ((Event.CheckInMethod) -> Unit)? = null
    private var callbackDismiss: (() -> Unit)? = null
    private var callbackLocationCheckIn: ((Double, Double) -> Unit)? = null
    private var callbackScan: (() -> Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentOptionsBottomSheetBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without a post or its event there is nothing to offer, so the sheet closes before any
        // row is added.
        val post = requireArguments().getSerializableCompat(POST, Post::class.java) ?: return dismiss()
        val event = post.event ?: return dismiss()
        val passToken = requireArguments().getString(PASS_TOKEN)
        // With a pass code the title shows it; with none the title is the plain check-in heading.
        binding.sheetTitle.text = passToken?.let { getString(R.string.your_pass_code, it) } ?: getString(R.string.check_in)

        val options = binding.optionsContainer
        if (event.isManualCheckinAllowed) {
            options.addOptionRow(getString(R.string.check_in_manually)) {
                callbackCheckIn?.invoke(Event.CheckInMethod.Manual)
            }
        }
        if (event.isLocationCheckinAllowed) {
            options.addOptionRow(getString(R.string.check_in_with_location)) {
                // The location sheet is given the callback itself, so the coordinates go straight
                // to the caller while this sheet stays open beneath it.
                val onLocation = callbackLocationCheckIn ?: return@addOptionRow
                val sheet = LocationCheckInBottomSheetFragment.newInstance(post, onLocation)
                sheet.show(parentFragmentManager, sheet.tag)
            }
        }
        if (event.isQrScanCheckinAllowed) {
            options.addOptionRow(getString(R.string.scan_check_in_code)) {
                callbackScan?.invoke()
                dismiss()
            }
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        // Runs however the sheet closes, including after the scan row, so the caller learns of the
        // close even when a method was picked.
        callbackDismiss?.invoke()
        super.onDismiss(dialog)
    }

    companion object {
        private const val POST = "post"
        private const val PASS_TOKEN = "pass_token"

        fun newInstance(
            post: Post,
            passToken: String?,
            callbackCheckIn: (Event.CheckInMethod) -> Unit,
            callbackDismiss: () -> Unit,
            callbackLocationCheckIn: (Double, Double) -> Unit,
            callbackScan: () -> Unit,
        ) = AttendeeCheckInBottomSheetFragment().apply {
            arguments = Bundle().apply {
                putSerializable(POST, post)
                putString(PASS_TOKEN, passToken)
            }
            this.callbackCheckIn = callbackCheckIn
            this.callbackDismiss = callbackDismiss
            this.callbackLocationCheckIn = callbackLocationCheckIn
            this.callbackScan = callbackScan
        }
    }
}
