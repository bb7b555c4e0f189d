/*
 * Shows an admin a QR code built from the event post and the check-in mode passed through its
 * arguments. newInstance stores both values, and onViewCreated reads them back to pick the title
 * and build the scanned text. The mode string is also written into that text, so the attendee's
 * scanner gets the same mode.
 */
package com.dorralia.raftr.checkin.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Event
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.base.BaseBottomSheetDialogFragment
import com.dorralia.raftr.common.extensions.getSerializableCompat
import com.dorralia.raftr.databinding.FragmentAdminQrCheckInBinding
import net.glxn.qrgen.android.QRCode

/**
 * Shows the event's QR code for attendees to scan, for check-in or, with mode
 * [Event.CheckInMode.CheckOut], for check-out.
 */
class AdminQRCheckInBottomSheetFragment : BaseBottomSheetDialogFragment() {

    /**
     * Set in onCreateView, so it is only usable from then on.
     */
    private lateinit var binding: FragmentAdminQrCheckInBinding

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentAdminQrCheckInBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // requireArguments throws if the sheet was not built through newInstance.
        val post = requireArguments().getSerializableCompat(POST, Post::class.java) as Post
        // With no mode stored, the sheet falls back to the check-in value.
        val mode = requireArguments().getString(MODE) ?: Event.CheckInMode.CheckIn.toString()

        // Only the exact CheckOut string picks the check-out title. Any other string shows the
        // check-in title but is still written into the QR text unchanged.
        binding.title.setText(
            if (mode == Event.CheckInMode.CheckOut.toString()) R.string.scan_to_check_out else R.string.scan_to_check_in
        )
        // "<webClientUrl>/event/<event pk>/?mode=<mode>", read back by the attendee's scanner.
        val content = "${profile.activeCommunity?.webClientUrl}/event/${post.event.pk}/?mode=$mode"
        // QRGen renders the text straight into a bitmap for the image view.
        binding.qrCode.setImageBitmap(QRCode.from(content).bitmap())
        binding.closeButton.setOnClickListener { dismiss() }
    }

    companion object {
        private const val POST = "post"
        private const val MODE = "mode"

        /**
         * Use this instead of the constructor, because onViewCreated needs both arguments.
         */
        fun newInstance(post: Post, mode: String) = AdminQRCheckInBottomSheetFragment().apply {
            arguments = Bundle().apply {
                putSerializable(POST, post)
                putString(MODE, mode)
            }
        }
    }
}
