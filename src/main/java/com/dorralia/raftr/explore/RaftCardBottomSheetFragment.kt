/*
 * Shows a bottom sheet of actions for one raft, passed in through arguments by newInstance.
 * onCreateView inflates the binding, then onViewCreated reads the raft back and shows the join,
 * leave or members controls according to whether the raft is followed and its membership type.
 * Each action posts an event on the shared bus, carrying the raft or its pk, and then dismisses
 * the sheet, so whatever listens on the bus does the actual work.
 */
package com.dorralia.raftr.explore

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.common.extensions.getSerializableCompat
import com.dorralia.raftr.databinding.FragmentRaftCardBottomSheetBinding
import com.dorralia.raftr.events.OnRaftClicked
import com.dorralia.raftr.events.home.StartRaftInfoScreenEvent
import com.dorralia.raftr.events.raftfp.OpenMembersViewEvent
import com.dorralia.raftr.utils.BusProvider

class RaftCardBottomSheetFragment : BottomSheetDialogFragment() {
	/**
	 * Set in onCreateView; since it is lateinit, reading it before then throws.
	 */
	private lateinit var binding : FragmentRaftCardBottomSheetBinding

	companion object {
		private const val RAFT = "raft"

		/**
		 * Build the sheet through this rather than the constructor: the raft is stored as a
		 * Serializable argument under RAFT, so it survives the fragment being recreated, and
		 * setupUi reads it back.
		 */
		fun newInstance(raft: Raft): RaftCardBottomSheetFragment {
			val args = Bundle()
			val fragment = RaftCardBottomSheetFragment()
			args.putSerializable(RAFT, raft)
			fragment.arguments = args
			return fragment
		}
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
	                          savedInstanceState: Bundle?): View {
		binding = FragmentRaftCardBottomSheetBinding.inflate(inflater, container, false)
		return binding.root
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		setupUi()
	}

	private fun setupUi() {
		// requireArguments throws if the sheet was created without arguments, so only instances
		// from newInstance work here.
		val raft = requireArguments().getSerializableCompat(RAFT, Raft::class.java) as Raft

		binding.raftName.text = raft.name

		// Followers get the leave and view-members buttons. Everyone else gets a not-a-member note
		// and exactly one join button: the public one for OPEN membership, the private one for any
		// other type.
		if (raft.isFollowing) {
			binding.joinPublicRaft.visibility = View.GONE
			binding.joinPrivateRaft.visibility = View.GONE
			binding.leaveRaft.visibility = View.VISIBLE
			binding.viewMembers.visibility = View.VISIBLE
			binding.notAMemberMessage.visibility = View.GONE
		} else {
			binding.leaveRaft.visibility = View.GONE
			binding.viewMembers.visibility = View.GONE
			binding.notAMemberMessage.visibility = View.VISIBLE
			
			if (raft.membership == Raft.MembershipType.OPEN) {
				binding.joinPublicRaft.visibility = View.VISIBLE
				binding.joinPrivateRaft.visibility = View.GONE
			} else {
				binding.joinPublicRaft.visibility = View.GONE
				binding.joinPrivateRaft.visibility = View.VISIBLE
			}
		}

		binding.viewRaft.setOnClickListener { onViewRaftClicked(raft) }
		binding.viewMembers.setOnClickListener { onViewMembersClicked(raft) }
		binding.shareRaft.setOnClickListener { onShareRaftClicked(raft) }
		binding.leaveRaft.setOnClickListener { onLeaveRaftClicked(raft) }
		binding.joinPrivateRaft.setOnClickListener { onJoinPrivateRaftClicked(raft) }
		binding.joinPublicRaft.setOnClickListener { onJoinPublicRaftClicked(raft) }
	}

	private fun onJoinPublicRaftClicked(raft: Raft) {
		BusProvider.getInstance().post(OnRaftClicked(raft.pk))
		dismiss()
	}

	private fun onJoinPrivateRaftClicked(raft: Raft) {
		BusProvider.getInstance().post(OnRaftClicked(raft.pk))
		dismiss()
	}

	private fun onLeaveRaftClicked(raft: Raft) {
		BusProvider.getInstance().post(StartRaftInfoScreenEvent(raft))
		dismiss()
	}

	private fun onShareRaftClicked(raft: Raft) {
		BusProvider.getInstance().post(StartRaftInfoScreenEvent(raft))
		dismiss()
	}

	private fun onViewMembersClicked(raft: Raft) {
		BusProvider.getInstance().post(OpenMembersViewEvent(raft, false))
		dismiss()
	}

	private fun onViewRaftClicked(raft: Raft) {
		BusProvider.getInstance().post(OnRaftClicked(raft.pk))
		dismiss()
	}
}
