package com.dorralia.raftr.views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.navigation.fragment.findNavController
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.common.extensions.getSerializableCompat
import com.dorralia.raftr.databinding.FragmentOptionsBottomSheetBinding
import com.dorralia.raftr.events.home.StartCreateChannelEvent
import com.dorralia.raftr.utils.BusProvider
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * Channel options for a raft's admins (the raft comes in the "raft" argument): start a new
 * channel. The start goes through StartCreateChannelEvent, which lands back here while this sheet
 * is on screen.
 */
class ChatChannelAdminOptionsBottomSheetFragment : BottomSheetDialogFragment() {
    private lateinit var binding: FragmentOptionsBottomSheetBinding

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentOptionsBottomSheetBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.sheetTitle.visibility = View.GONE
        val raft = arguments?.getSerializableCompat(RAFT, Raft::class.java)
        binding.optionsContainer.addOptionRow(getString(R.string.create_new_channel)) {
            BusProvider.getInstance().post(StartCreateChannelEvent(raft))
        }
    }

    /** Opens the channel composer for the event's room or raft, as the channel screens do. */
    fun navigateToCreateChannelFragment(event: StartCreateChannelEvent) {
        val bundle = Bundle().apply {
            if (event.room != null) putSerializable("room", event.room) else putSerializable(RAFT, event.raft)
            putBoolean("from_navigation", true)
        }
        findNavController().navigate(R.id.channelComposerFragment, bundle)
        dismiss()
    }

    private companion object {
        const val RAFT = "raft"
    }
}
