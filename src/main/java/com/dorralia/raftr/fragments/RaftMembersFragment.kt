/*
 * Shows the members and admins of a raft or a channel through a RaftMembersPresenter. The binding
 * and the presenter are rebuilt with every new view. onViewCreated reads the raft, the room and
 * two flags from the arguments and passes them to the presenter's initialize. Profile clicks and
 * invite requests come back here and become navigation with hand-built Bundles.
 */
package com.dorralia.raftr.fragments

import android.os.Bundle
import android.text.TextUtils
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
import com.dorralia.raftr.common.extensions.getSerializableCompat
import com.dorralia.raftr.databinding.FragmentRaftMembersBinding
import com.dorralia.raftr.events.ProfileClicked
import com.dorralia.raftr.mvp.model.fragment.RaftMembersModel
import com.dorralia.raftr.mvp.presenter.fragment.RaftMembersPresenter
import com.dorralia.raftr.mvp.view.fragment.RaftMembersView

/** The members (or the online members) and admins of a raft (`raft`) or a channel (`room`). */
class RaftMembersFragment : BaseFragment() {

    private var binding: FragmentRaftMembersBinding? = null
    private var presenter: RaftMembersPresenter? = null
    override val viewModel: BaseViewModel? = null

    override fun getPageName(): String = "Raft Members"

    override fun onCreateViewEvent(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflated anew for every view rather than kept.
        binding = FragmentRaftMembersBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun setPresenterInstance(): BaseFragmentPresenter? {
        // A new presenter and view on each call, bound to the current binding. binding!! assumes
        // the view has been inflated.
        presenter = RaftMembersPresenter(RaftMembersModel(), RaftMembersView(this, binding!!), activityPresenter)
        return presenter
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Missing arguments act as an empty Bundle, which gives null raft and room and false
        // flags.
        val args = arguments ?: Bundle()
        presenter?.initialize(
            args.getSerializableCompat("raft", Raft::class.java),
            args.getSerializableCompat("room", Room::class.java),
            args.getBoolean("online"),
            args.getBoolean("hide_nav_bar"),
        )
        trackPageViewed()
    }

    fun navigateToProfileFragment(event: ProfileClicked) {
        // A click on the viewer's own profile opens the own-profile screen.
        if (event.pk == profile.pk.toString()) {
            findNavController().navigate(R.id.myProfileFragment)
            return
        }
        // A non-numeric pk or one that is 0 or less does nothing.
        val pk = event.pk.toIntOrNull() ?: return
        if (pk > 0) findNavController().navigate(R.id.userProfileFragment, Bundle().apply {
            // Here the pk goes as an Int under user_pk, whereas PostsFragment sends a String under
            // user_id to the same destination.
            putInt("user_pk", pk)
            putInt("home_community_pk", profile.activeCommunity.pk)
        })
    }

    /** A room id invites to the channel, a raft pk to the raft; otherwise to the raft being created. */
    fun navigateToInvitePeopleFragment(
        raftPk: Int?,
        raftName: String?,
        roomId: String?,
        roomName: String?,
        isInvite: Boolean,
        communityPk: Int?,
        profile: Profile?,
        body: CreateRaftBody?,
        isShowOnlyCommunityLabel: Boolean,
        room: Room?,
        raft: Raft?,
    ) {
        val bundle = Bundle()
        // The branches are checked in order, so a non-empty roomId wins even when raftPk is set.
        // With raftPk 5 and roomId "12", for example, the channel branch runs. With neither, only
        // the create body is put, and it may be null.
        when {
            !TextUtils.isEmpty(roomId) -> {
                // raft_pk is -1 when no raft pk was given.
                bundle.putInt("raft_pk", raftPk ?: -1)
                bundle.putString("room_id", roomId)
                bundle.putString("room_name", roomName)
                bundle.putBoolean("is_invite", isInvite)
                bundle.putSerializable("room", room)
            }
            raftPk != null -> {
                // profile and community are put only when present, so absent values leave their
                // keys out.
                if (profile != null) bundle.putSerializable("profile", profile)
                bundle.putInt("raft_pk", raftPk)
                bundle.putString("raft_name", raftName)
                if (communityPk != null) bundle.putInt("community", communityPk)
                bundle.putBoolean("is_invite", isInvite)
                bundle.putSerializable("raft", raft)
            }
            else -> bundle.putSerializable("create_raft_body", body)
        }
        findNavController().navigate(R.id.invitePeopleFragment, bundle)
    }
}
