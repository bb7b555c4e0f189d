/*
 * Runs the screen for inviting people to a raft or chat room, or for creating a raft first.
 * Arguments read in onViewCreated choose one of three presenter flows. The presenter reports back
 * through three callbacks passed in setPresenterInstance, which navigate to the raft front page,
 * show a confirmation dialog and send analytics events. The view binding made in onCreateViewEvent
 * is handed to the presenter's view, so it must exist before setPresenterInstance runs, and the
 * presenter must exist before onViewCreated.
 */
package com.dorralia.raftr.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.navigation.fragment.findNavController
import com.dorralia.raftr.R
import com.dorralia.raftr.analytics.Analytics
import com.dorralia.raftr.analytics.channels.TrackChannels
import com.dorralia.raftr.analytics.rafts.TrackRafts
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.api.entities.body.CreateRaftBody
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.databinding.FragmentInvitePeopleBinding
import com.dorralia.raftr.mvp.model.fragment.InvitePeopleModel
import com.dorralia.raftr.mvp.presenter.fragment.InvitePeoplePresenter
import com.dorralia.raftr.mvp.view.fragment.InvitePeopleView
import com.dorralia.raftr.raftfrontpage.RaftFrontPageViewModel
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class InvitePeopleFragment : BaseFragment() {

    /**
     * Set by setPresenterInstance; onViewCreated dereferences it with !!, so it must be assigned
     * before the view is created.
     */
    private var presenter: InvitePeoplePresenter? = null
    /**
     * Non-null from onCreateViewEvent until onDestroyView clears it, so the fragment doesn't hold
     * on to a destroyed view hierarchy.
     */
    private var binding: FragmentInvitePeopleBinding? = null

    /**
     * Obtained with sharedViewModel, so it is shared with other fragments of the host activity;
     * the raft-invited callback reads currentRaft from it.
     */
    override val viewModel: RaftFrontPageViewModel by sharedViewModel()

    override fun onCreateViewEvent(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = FragmentInvitePeopleBinding.inflate(inflater, container, false)
        return binding?.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun setPresenterInstance(): BaseFragmentPresenter {
        val model = InvitePeopleModel()
        // binding!! throws if the layout has not been inflated yet, so this depends on
        // onCreateViewEvent having run first.
        val view = InvitePeopleView(this, getMRootView(), binding!!)
        // The three lambdas are, in order: raft created, people invited to a raft, and people
        // invited to a channel. The raft-invited callback ignores its first argument and takes the
        // raft from the shared view model, so its event is skipped when currentRaft is null.
        presenter = InvitePeoplePresenter(
            model,
            view,
            getActivityPresenter(),
            { raftCreated ->
                navigateToRaftFrontPageFragment(raftCreated.pk.toInt())
                // Tracking runs after navigation to the new raft has been requested; its pk is
                // narrowed with toInt for the bundle.
                trackOnRaftCreated(raftCreated)
            },
            { _, socialUsers, isInvite ->
                showDialogInvited(isInvite)
                viewModel.currentRaft?.let { raft ->
                    trackOnRaftInvited(raft, socialUsers)
                }
            },
            { channelCreated, socialUsers, isInvite ->
                showDialogInvited(isInvite)
                trackOnChannelInvited(channelCreated, socialUsers)
            }
        )
        return presenter as InvitePeoplePresenter
    }

    private fun showDialogInvited(isInvite: Boolean) {
        // isInvite chooses between the invite text and the suggestion text; for example, false
        // shows suggest_raft_success.
        val message = if (isInvite) {
            getString(R.string.invite_raft_success)
        } else {
            getString(R.string.suggest_raft_success)
        }
        val builder: AlertDialog.Builder = AlertDialog.Builder(requireContext())
        builder.setMessage(message)
            .setPositiveButton(getString(R.string.got_it)) { _, _ ->
                if (isInvite) {
                    // Only a real invitation leaves this screen when confirmed; after a suggestion
                    // the user stays here.
                    findNavController().navigateUp()
                }
            }
        // Create the AlertDialog object and show it
        builder.create().show()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Get the arguments
        val raftId = requireArguments().getInt("raft_pk", -1)
        val roomId: String? = requireArguments().getString("room_id")
        // A non-empty room_id takes priority over raft_pk and starts a channel invitation. The
        // non-null cast of "room" throws if that argument is missing.
        if (!roomId.isNullOrEmpty()) {
            val room: Room = requireArguments().getSerializable("room") as Room
            presenter!!.initializeChannelInvitation(
                raftId,
                roomId,
                requireArguments().getString("room_name"),
                requireArguments().getBoolean("is_invite"),
                room,
            )
        } else if (raftId >= 0) {
            // Invite people to an existing raft
            presenter!!.initializeRaftInvitation(
                raftId,
                requireArguments().getString("raft_name"),
                requireArguments().getInt("community", -1),
                requireArguments().getSerializable("profile") as Profile?,
                requireArguments().getBoolean("is_invite"),
                requireArguments().getSerializable("raft") as Raft?
            )
        } else {
            // Reached when there is no room id and raft_pk is missing or negative. The cast throws
            // unless create_raft_body was supplied.
            val createRaftBody: CreateRaftBody = requireArguments().getSerializable("create_raft_body") as CreateRaftBody
            // The raft not created yet, create it and then move to front page
            presenter!!.initializeRaftCreation(createRaftBody)
        }
    }

    fun navigateToRaftFrontPageFragment(raftPk: Int) {
        val bundle = Bundle()
        // Uses the same raft_pk key this fragment reads in onViewCreated, as the argument for the
        // front page destination.
        bundle.putInt("raft_pk", raftPk)
        findNavController().navigate(R.id.action_invitePeopleFragment_to_raftFrontPageFragment, bundle)
    }

    /**
     * socialUsers is the list of invited user ids handed over by the presenter; the event also
     * carries the inherited profile.
     */
    private fun trackOnRaftInvited(raft: Raft, socialUsers: List<Int>) {
        Analytics.with(requireContext()).track(
            TrackRafts.onRaftInvitedList(
                profile,
                raft,
                socialUsers,
            )
        )
    }

    /**
     * Works like trackOnRaftInvited, but records a channel event for the room the presenter
     * reports.
     */
    private fun trackOnChannelInvited(channelCreated: Room, socialUsers: List<Int>) {
        Analytics.with(requireContext()).track(
            TrackChannels.onChannelGroupInvited(
                profile,
                channelCreated,
                socialUsers,
            )
        )
    }

    private fun trackOnRaftCreated(raft: Raft) {
        Analytics.with(requireContext()).track(
            TrackRafts.onRaftCreated(
                profile,
                raft
            )
        )
    }
}
