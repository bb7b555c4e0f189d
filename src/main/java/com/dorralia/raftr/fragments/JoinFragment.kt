/*
 * Shows a prompt to join one raft. The raft comes from the fragment's arguments when the view is
 * created, and updateRaft can replace it later. Every change to the raft goes through bind, which
 * sets the title, message, button label and button background, and does nothing while there is no
 * view or no raft. A tap on the button posts the current raft on the shared event bus.
 */
package com.dorralia.raftr.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.common.extensions.getSerializableCompat
import com.dorralia.raftr.databinding.FragmentJoinBinding
import com.dorralia.raftr.events.explore.JoinRaftEvent
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.ThemeUtils

/**
 * The chat tab of a raft the user has not joined: asks to join first. The tap goes out as
 * [JoinRaftEvent]; the front page's presenter joins, asks to join or cancels the pending request.
 */
class JoinFragment : BaseFragment() {

    /**
     * Non-null only between onCreateViewEvent and onDestroyView, so an updateRaft call made
     * outside that window only stores the raft.
     */
    private var binding: FragmentJoinBinding? = null
    override val viewModel: BaseViewModel? = null
    /**
     * Outlives the view, so a raft set by updateRaft is not overwritten by the older copy in the
     * arguments when the view is created again.
     */
    private var raft: Raft? = null

    override fun onCreateViewEvent(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentJoinBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun setPresenterInstance(): BaseFragmentPresenter? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (raft == null) raft = arguments?.getSerializableCompat(RAFT, Raft::class.java)
        // The raft is read at tap time, so the event carries the latest one after updateRaft;
        // nothing is posted while it is null.
        binding?.joinButton?.setOnClickListener { raft?.let { BusProvider.getInstance().post(JoinRaftEvent(it)) } }
        bind()
    }

    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }

    /** Shows the join-request state of [updatedRaft] (a request sent or cancelled). */
    fun updateRaft(updatedRaft: Raft) {
        raft = updatedRaft
        // Writing it back into the arguments means a fragment rebuilt from its arguments starts
        // from the updated raft, not the one given to newInstance.
        arguments?.putSerializable(RAFT, updatedRaft)
        bind()
    }

    private fun bind() {
        val binding = binding ?: return
        val raft = raft ?: return
        // A null or empty requestId means no request is pending.
        val pending = !raft.requestId.isNullOrEmpty()
        binding.joinTitle.text = raft.name
        binding.joinMessage.setText(if (pending) R.string.join_request_pending_message else R.string.join_to_chat_message)
        // The pending case is checked first, so a by-request raft with a pending request shows
        // cancel_request. Other by-request rafts get request_to_join formatted with the raft name,
        // and any other membership gets join_raft.
        binding.joinButton.text = when {
            pending -> getString(R.string.cancel_request)
            raft.membership == Raft.MembershipType.BY_REQUEST -> getString(R.string.request_to_join, raft.name)
            else -> getString(R.string.join_raft)
        }
        ThemeUtils.setTextBackgroundColor(
            binding.joinButton,
            ContextCompat.getDrawable(requireContext(), R.drawable.rounded_turquoise_join_background),
            ColorHelper.primaryColor
        )
    }

    companion object {
        private const val RAFT = "raft"

        /**
         * Lets Java callers use JoinFragment.newInstance without going through Companion.
         */
        @JvmStatic
        fun newInstance(raft: Raft): JoinFragment =
            JoinFragment().apply { arguments = Bundle().apply { putSerializable(RAFT, raft) } }
    }
}
