/*
 * Hosts an MVP presenter, model and view driven by a post id, title, description and room id
 * passed as fragment arguments. newInstance writes those arguments, setPresenterInstance builds
 * the presenter, and onViewCreated hands the arguments to it. Every resume posts a
 * RefreshListEvent on the shared bus. navigateToInvitePeopleFragment picks one of three argument
 * sets for the invite-people destination, depending on which identifiers are present.
 */
package com.dorralia.raftr.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.navigation.fragment.findNavController
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.api.entities.body.CreateRaftBody
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.events.interested.RefreshListEvent
import com.dorralia.raftr.mvp.model.fragment.InterestedAndInvitedMembersModel
import com.dorralia.raftr.mvp.presenter.fragment.InterestedAndInvitedMembersPresenter
import com.dorralia.raftr.mvp.view.fragment.InterestedAndInvitedMembersView
import com.dorralia.raftr.utils.BusProvider

class InterestedAndInvitedMembersFragment : BaseFragment() {

    /**
     * Only setPresenterInstance assigns this, and later uses dereference it with !!. It must
     * therefore be set before onViewCreated runs, or a NullPointerException is thrown.
     */
    private var presenter: InterestedAndInvitedMembersPresenter? = null

    override fun onCreateViewEvent(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = inflater.inflate(R.layout.fragment_interested_invited_members, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // requireArguments throws if no argument bundle was attached, while any key missing from
        // the bundle is read as null.
        presenter!!.initialize(
            requireArguments().getString("post_id"),
            requireArguments().getString("title"),
            requireArguments().getString("description"),
            requireArguments().getString("room_id")
        )
    }

    fun navigateToInvitePeopleFragment(
        raftPk: Int?,
        raftName: String?,
        roomId: String?,
        roomName: String?,
        isInvite: Boolean,
        communityPk: Int?,
        profile: Profile?,
        body: CreateRaftBody?,
        fromNav: Boolean,
        room: Room?,
        raft: Raft?
    ) {
        // Branches are tried in order, so a non-empty roomId wins even when raftPk is also given.
        // For example, roomId "" with raftPk 5 falls to the raft branch, and both missing sends
        // only the create body.
        if (roomId.isNullOrEmpty().not()) {
            findNavController().navigate(
                R.id.action_interestedAndInvitedMembersFragment_to_invitePeopleFragment,
                Bundle().apply {
                    // A null raftPk is stored as -1 because a Bundle int cannot hold null.
                    putInt("raft_pk", raftPk ?: - 1)
                    putString("room_id", roomId)
                    putString("room_name", roomName)
                    putBoolean("is_invite", isInvite)
                    putBoolean("from_navigation", fromNav)
                    putSerializable("room", room)
                }
            )
        } else if (raftPk != null) {
            findNavController().navigate(
                R.id.action_interestedAndInvitedMembersFragment_to_invitePeopleFragment,
                Bundle().apply {
                    // Profile and community are written only when present, so the destination sees
                    // missing keys rather than placeholders.
                    profile?.let {
                        putSerializable("profile", it)
                    }
                    putInt("raft_pk", raftPk)
                    putString("raft_name", raftName)
                    communityPk?.let {
                        putInt("community", it)
                    }
                    putBoolean("is_invite", isInvite)
                    putSerializable("raft", raft)
                }
            )
        } else {
            findNavController().navigate(
                R.id.action_interestedAndInvitedMembersFragment_to_invitePeopleFragment,
                Bundle().apply {
                    // This branch passes only the body, which may itself be null.
                    putSerializable("create_raft_body", body)
                }
            )
        }
    }

    override fun setPresenterInstance(): BaseFragmentPresenter {
        presenter = InterestedAndInvitedMembersPresenter(
            InterestedAndInvitedMembersModel(),
            InterestedAndInvitedMembersView(this, mRootView),
            activityPresenter
        )
        return presenter!!
    }

    override val viewModel: BaseViewModel? = null

    override fun onResume() {
        super.onResume()
        // Posted after super.onResume each time the fragment resumes, including the first time it
        // is shown.
        BusProvider.getInstance().post(RefreshListEvent())
    }

    companion object {

        @JvmStatic
        fun newInstance(postId: String?, title: String?, description: String?, roomId: String?): InterestedAndInvitedMembersFragment {
            val instance = InterestedAndInvitedMembersFragment()
            val args = Bundle()
            args.putString("post_id", postId)
            args.putString("room_id", roomId)
            args.putString("title", title)
            args.putString("description", description)
            instance.arguments = args
            return instance
        }
    }
}
