/*
 * Lists the members of either a room or a raft and routes the presenter's navigation and analytics
 * requests. setPresenterInstance builds the presenter from a model, a view that wraps the binding,
 * the activity presenter and two tracking lambdas, so it needs onCreateViewEvent to have set the
 * binding first. onViewCreated then reads the argument bundle and initializes the presenter with a
 * room and admin flag, or with a raft. The public navigate methods pack argument bundles for each
 * destination. The back handler either posts a bus event or finishes the activity with a result.
 */
package com.dorralia.raftr.channelMember

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.navigation.fragment.findNavController
import com.dorralia.raftr.R
import com.dorralia.raftr.analytics.Analytics
import com.dorralia.raftr.analytics.rafts.TrackRafts
import com.dorralia.raftr.analytics.safety.TrackSafety
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.api.entities.body.CreateRaftBody
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.common.extensions.getSerializableCompat
import com.dorralia.raftr.databinding.FragmentMemberManagementListBinding
import com.dorralia.raftr.events.ProfileClicked
import com.dorralia.raftr.events.home.NavigateBackEvent
import com.dorralia.raftr.mvp.view.fragment.ChannelMemberListView
import com.dorralia.raftr.utils.BusProvider

class ChannelMemberListFragment : BaseFragment() {
    private var presenter: ChannelMemberListPresenter? = null

    /**
     * The "room", "is_admin" and "from_navigation" keys written here are the ones onViewCreated
     * and handleBack read back.
     */
    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment from a given Room.
         *
         * @return A new instance of fragment ChannelMemberListFragment.
         */
        @JvmStatic
        fun newInstance(room: Room?, isAdmin: Boolean, fromNavigation: Boolean): ChannelMemberListFragment {
            val args = Bundle()
            args.putSerializable("room", room)
            args.putBoolean("is_admin", isAdmin)
            args.putBoolean("from_navigation", fromNavigation)

            val fragment = ChannelMemberListFragment()
            fragment.arguments = args
            return fragment
        }

        /**
         * Use this factory method to create a new instance of this fragment from a given Raft.
         * */
        @JvmStatic
        fun newInstance(raft: Raft): ChannelMemberListFragment {
            val args = Bundle()
            args.putSerializable("raft", raft)
            args.putBoolean("from_navigation", true)

            val fragment = ChannelMemberListFragment()
            fragment.arguments = args
            return fragment
        }
    }

    private var binding: FragmentMemberManagementListBinding? = null

    override fun onCreateViewEvent(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentMemberManagementListBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun setPresenterInstance(): BaseFragmentPresenter {
        val model = ChannelMemberListModel()
        val view = ChannelMemberListView(this, binding!!)
        // The lambdas forward to the private tracking methods, which lets the presenter report
        // analytics events without holding a Context.
        presenter = ChannelMemberListPresenter(model, view, activityPresenter,
            { raft -> trackRaftInvited(raft) },
            { raft, room, memberAction -> trackAdminSafetyMemberAction(raft, room, memberAction) },
        )
        return presenter!!
    }

    override val viewModel: BaseViewModel? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A room argument takes priority over a raft. If neither is present, the presenter is
        // never initialized.
        val extraRoom = arguments?.getSerializableCompat("room", Room::class.java)

        if (extraRoom != null) {
            presenter?.initialize(extraRoom, requireArguments().getBoolean("is_admin", false))
        } else {
            // requireArguments throws if the fragment has no argument bundle, whereas the room
            // lookup above tolerates a missing bundle.
            val raft = requireArguments().getSerializableCompat("raft", Raft::class.java)
            if (raft != null) {
                presenter?.initialize(raft)
            }
        }
    }

    private fun handleBack() {
        // When from_navigation is false, the activity finishes. It receives RESULT_OK and the
        // current room only if the presenter reports a change; otherwise no result is set.
        if (requireArguments().getBoolean("from_navigation", false)) {
            BusProvider.getInstance().post(NavigateBackEvent())
        } else {
            val intent = Intent()
            // presenter!! throws if setPresenterInstance has not run yet.
            if (presenter!!.hasChanged()) {
                intent.putExtra("room", presenter?.room)
                requireActivity().setResult(Activity.RESULT_OK, intent)
            }
            requireActivity().finish()
        }
    }

    /*
    * When clicking the up button on the activity bar, this will procedure the onBack event
    * in the fragment
    * */
    @Deprecated("Deprecated in Java")
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // android.R.id.home is the id the action bar gives its up button.
        if (id == android.R.id.home) {
            handleBack()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    fun navigateToInvitePeopleFragment(raftPk: Int?, raftName: String?, roomId: String?,
            roomName: String?, isInvite: Boolean, communityPk: Int?, profile: Profile?,
            createRaftBody: CreateRaftBody?, isFromNavigation: Boolean, currentRoom: Room?,
            currentRaft: Raft?) {
        // A non-empty roomId picks the room invite; otherwise a non-null raftPk picks the raft
        // invite; otherwise only the create body is sent. For example, roomId "" with raftPk 5
        // takes the second branch.
        if (!TextUtils.isEmpty(roomId)) {
            val args = Bundle()
            // In the room branch a null raftPk is stored as -1, because a Bundle int cannot hold
            // null.
            args.putInt("raft_pk", raftPk ?: -1)
            args.putString("room_id", roomId)
            args.putString("room_name", roomName)
            args.putBoolean("is_invite", isInvite)
            args.putBoolean("from_navigation", isFromNavigation)
            args.putSerializable("room", currentRoom)

            findNavController().navigate(R.id.action_channelMemberListFragment_to_invitePeopleFragment, args)
        } else if (raftPk != null) {
            val args = Bundle()
            if (profile != null) {
                args.putSerializable("profile", profile)
            }
            args.putInt("raft_pk", raftPk)
            args.putString("raft_name", raftName)
            // Optional keys are left out rather than stored as null, so the destination's own
            // default applies.
            if (communityPk != null) {
                args.putInt("community", communityPk)
            }
            args.putBoolean("is_invite", isInvite)
            args.putSerializable("raft", currentRaft)

            findNavController().navigate(R.id.action_channelMemberListFragment_to_invitePeopleFragment, args)
        } else {
            val args = Bundle()
            args.putSerializable("create_raft_body", createRaftBody)
            findNavController().navigate(R.id.action_channelMemberListFragment_to_invitePeopleFragment, args)
        }
    }

    fun onNavigationBack() {
        findNavController().navigateUp()
    }

    fun navigateToProfileFragment(event: ProfileClicked) {
        // The clicked pk string is compared with the current user's pk turned into a string. A
        // match opens the user's own profile screen with an empty bundle.
        if (event.pk == sharedPreferences.ownProfile.pk.toString()) {
            val args = Bundle()
            findNavController().navigate(R.id.action_channelMemberListFragment_to_myProfileFragment, args)
        } else {
            val args = Bundle()
            val profile = Profile(event.name, event.imageUrl, event.pk.toInt())
            // A non-positive pk leads to no navigation at all.
            if (profile.pk != null && profile.pk!! > 0) {
                args.putInt("user_pk", profile.pk!!)
                // The destination receives the current user's active community, not the clicked
                // profile's.
                args.putInt("home_community_pk", sharedPreferences.ownProfile.activeCommunity.pk)
                findNavController().navigate(R.id.action_channelMemberListFragment_to_userProfileFragment, args)
            }
        }
    }

    private fun trackRaftInvited(raft: Raft) {
        Analytics.with(requireContext()).track(
            TrackRafts.onRaftInvitedList(profile, raft)
        )
    }

    private fun trackAdminSafetyMemberAction(raft: Raft?, room: Room?, memberAction: String) {
        Analytics.with(requireContext()).track(
            TrackSafety.onAdminSafetyMemberAction(profile, raft, room, memberAction)
        )
    }

    fun navigateToGroupChatFragment(chatRoomPk: Int, chatRoomName: String?, room: Boolean) {
        val args = Bundle()
        args.putInt("room_pk", chatRoomPk)
        args.putString("room_name", chatRoomName)
        // Here the "room" key holds a Boolean, unlike the serialized Room stored under the same
        // key elsewhere in this class.
        args.putBoolean("room", room)

        findNavController().navigate(R.id.action_channelMemberListFragment_to_raftChannelFragment, args)
    }
}
