/*
 * Shows the members of one task, with a TaskMembersPresenter built from a TaskMembersModel, a
 * TaskMembersView over the root view, and the activity presenter. After the view is created, the
 * item pk string and the raft that newInstance put into the arguments go to the presenter's
 * initialize. navigateToInvitePeopleFragment picks one of three argument bundles for the same
 * invite destination, depending on which identifiers it receives.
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
import com.dorralia.raftr.mvp.model.fragment.TaskMembersModel
import com.dorralia.raftr.mvp.presenter.fragment.TaskMembersPresenter
import com.dorralia.raftr.mvp.view.fragment.TaskMembersView

class TaskMembersFragment : BaseFragment() {

    private var presenter: TaskMembersPresenter? = null

    override fun onCreateViewEvent(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_task_members, container, false)
    }

    override fun setPresenterInstance(): BaseFragmentPresenter {
        // TaskMembersView wraps mRootView, which comes from BaseFragment, so this relies on that
        // field being set before the presenter is built.
        presenter = TaskMembersPresenter(
            TaskMembersModel(),
            TaskMembersView(this, mRootView),
            activityPresenter
        )
        return presenter!!
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The presenter!! throws if setPresenterInstance has not run first; both values are read
        // back under the keys newInstance used.
        presenter!!.initialize(
            requireArguments().getString(LIST_ITEM_PK),
            requireArguments().getSerializable(RAFT) as Raft?
        )
    }

    override val viewModel: BaseViewModel? = null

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
        // TextUtils.isEmpty is true for null and "", so a room id wins over everything; for
        // example, roomId "" with raftPk 5 takes the raft branch.
        if (!TextUtils.isEmpty(roomId)) {
            val bundle = Bundle()
            // In the room branch a missing raft pk is sent as -1, while raftName, communityPk,
            // profile, body and raft are not passed on.
            bundle.putInt("raft_pk", raftPk ?: -1)
            bundle.putString("room_id", roomId)
            bundle.putString("room_name", roomName)
            bundle.putBoolean("is_invite", isInvite)
            bundle.putBoolean("from_navigation", fromNav)
            bundle.putSerializable("room", room)
            findNavController().navigate(R.id.action_taskMembersFragment_to_invitePeopleFragment, bundle)
        } else {
            if (raftPk != null) {
                val bundle = Bundle()
                // Profile and community are added only when present, so the receiving screen sees
                // the key as absent rather than null.
                profile?.let {
                    bundle.putSerializable("profile", it)
                }
                bundle.putInt("raft_pk", raftPk)
                bundle.putString("raft_name", raftName)
                communityPk?.let {
                    bundle.putInt("community", it)
                }
                bundle.putBoolean("is_invite", isInvite)
                bundle.putSerializable("raft", raft)
                findNavController().navigate(R.id.action_taskMembersFragment_to_invitePeopleFragment, bundle)
            } else {
                // With neither a room id nor a raft pk, only the creation body is passed, and it
                // may itself be null.
                val bundle = Bundle()
                bundle.putSerializable("create_raft_body", body)
                findNavController().navigate(R.id.action_taskMembersFragment_to_invitePeopleFragment, bundle)
            }
        }
    }

    companion object {
        const val LIST_ITEM_PK : String = "item_pk"
        const val RAFT : String = "raft"

        @JvmStatic
        fun newInstance(itemPk: String?, raft: Raft?): TaskMembersFragment {
            val bundle = Bundle()
            bundle.putString(LIST_ITEM_PK, itemPk)
            bundle.putSerializable(RAFT, raft)

            val fragment = TaskMembersFragment()
            fragment.arguments = bundle
            return fragment
        }
    }
}
