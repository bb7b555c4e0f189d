/*
 * Hosts a detail screen for one explore section, where the work is split among a
 * SectionDetailModel, a SectionDetailView built over the view binding, and a
 * SectionDetailPresenter that receives analytics callbacks for raft join actions. The binding is
 * inflated first, then the presenter is built from it, and once the view exists the section from
 * the arguments is passed to the presenter. A bottom-sheet filter and activity results feed back
 * into the presenter. The public navigate methods pack Bundle arguments and move to other
 * destinations through the navigation controller.
 */
package com.dorralia.raftr.fragments

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.navigation.fragment.findNavController
import com.dorralia.raftr.R
import com.dorralia.raftr.activity.ActivityFilterBottomSheetFragment
import com.dorralia.raftr.analytics.Analytics
import com.dorralia.raftr.analytics.rafts.TrackRafts
import com.dorralia.raftr.api.entities.ExploreSection
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.databinding.FragmentSectionDetailBinding
import com.dorralia.raftr.events.ProfileClicked
import com.dorralia.raftr.mvp.model.fragment.SectionDetailModel
import com.dorralia.raftr.mvp.presenter.fragment.SectionDetailPresenter
import com.dorralia.raftr.mvp.view.fragment.SectionDetailView

class SectionDetailFragment : BaseFragment() {

    /**
     * Assigned in onCreateViewEvent and read by setPresenterInstance and setupUI, so both of those
     * must run after inflation or the lateinit access throws.
     */
    lateinit var binding: FragmentSectionDetailBinding
    private var presenter: SectionDetailPresenter? = null
    /**
     * Starts as the ALL type's id and afterwards holds whichever type id the filter sheet last
     * returned.
     */
    private var filterByType = ActivityFilterBottomSheetFragment.ActivityType.ALL.id

    override fun onCreateViewEvent(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentSectionDetailBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun setPresenterInstance(): BaseFragmentPresenter {
        val model = SectionDetailModel()
        val view = SectionDetailView(this, binding)
        // The last two callbacks share one tracking method and differ only in the action label,
        // "REMOVED" or "REQUESTED".
        presenter = SectionDetailPresenter(model, view, activityPresenter,
            { raft -> trackRaftJoined(raft) },
            { raft -> trackRaftUnJoined(raft) },
            { raft -> trackRaftJoinRequestAction(raft, "REMOVED") },
            { raft -> trackRaftJoinRequestAction(raft, "REQUESTED") }
        )
        return presenter!!
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Reads the section stored by newInstance under SECTION; requireArguments throws if the
        // fragment has no arguments, while a missing key just gives null.
        val section: ExploreSection? = requireArguments().getSerializable(SECTION) as ExploreSection?
        presenter?.initialize(section)
        setupUI()
        trackPageViewed()
    }

    private fun setupUI() {
        binding.filterButton.setOnClickListener { onFilterByClicked() }
    }

    private fun onFilterByClicked() {
        // The current choice is passed in so the sheet can open on it, and the callback stores the
        // new choice before filtering so the next opening reflects it.
        val fragment = ActivityFilterBottomSheetFragment.newInstance(filterByType) { activityType ->
            filterByType = activityType
            presenter?.filterActivity(filterByType)
        }
        fragment.show(parentFragmentManager, fragment.getTag())
    }

    override fun getPageName(): String {
        return "Campus Section"
    }

    override val viewModel: BaseViewModel? = null

    override fun onActivityResult(requestCode: Int,
                                  resultCode: Int, data: Intent?) {
        // A refresh happens only for RESULT_OK on request code 111 or 112, for example an OK
        // result on 112; every other combination goes to the superclass.
        if (resultCode == Activity.RESULT_OK && (requestCode == PROFILE_REQ || requestCode == RAFT_REQ)) {
            presenter!!.refreshContent()
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    fun navigateToRaftFrontPageFragment(raftPk: Int) {
        val bundle = Bundle()
        bundle.putInt("raft_pk", raftPk)
        findNavController().navigate(R.id.action_sectionDetailFragment_to_raftFrontPageFragment, bundle)
    }

    private fun trackRaftJoined(raft: Raft) {
        Analytics.with(requireContext()).track(TrackRafts.onRaftJoined(profile, raft))
    }

    private fun trackRaftUnJoined(raft: Raft) {
        Analytics.with(requireContext()).track(TrackRafts.onRaftJoined(profile, raft))
    }

    private fun trackRaftJoinRequestAction(raft: Raft, joinRequest: String) {
        Analytics.with(requireContext()).track(TrackRafts.onRaftJoinRequestAction(profile, raft, "EVENTS", joinRequest))
    }

    fun navigateToPostFragment(postId: String) {
        val bundle = Bundle()
        bundle.putString("post_id", postId)
        findNavController().navigate(R.id.action_sectionDetailFragment_to_isolatedViewFragment, bundle)
    }

    fun navigateToGroupChatFragment(chatRoom: Room) {
        // Rooms linked to a raft open the raft channel screen with the raft's name, and all others
        // fall through to the general group chat overload.
        if (chatRoom.raft != null) {
            val bundle = Bundle()
            bundle.putInt("room_pk", chatRoom.pk.toInt())
            bundle.putString("room_name", chatRoom.name)
            bundle.putString("raft_name", chatRoom.raft.name)
            findNavController().navigate(R.id.action_sectionDetailFragment_to_raftChannelFragment, bundle)
        } else {
            // Opens the room as a room (isRoom true) with no media and no permission prompt; since
            // 0 is non-null, "message_pk" is still put as 0.
            navigateToGroupChatFragment(chatRoom.pk.toInt(), chatRoom.name, true, null, 0, false)
        }
    }

    fun navigateToGroupChatFragment(
        chatId: Int,
        chatText: String?,
        isRoom: Boolean,
        mediaUri: Uri?,
        messagePk: Int?,
        showPermissions: Boolean
    ) {
        val bundle = Bundle()
        bundle.putInt("room_pk", chatId)
        bundle.putString("room_name", chatText)
        bundle.putBoolean("room", isRoom)
        bundle.putParcelable("media_uri", mediaUri)
        // When messagePk is null the "message_pk" key is left out entirely rather than stored as a
        // default.
        messagePk?.let {
            bundle.putInt("message_pk", it)
        }
        bundle.putBoolean("show_permission", showPermissions)
        findNavController().navigate(R.id.action_sectionDetailFragment_to_groupChatFragment, bundle)
    }

    fun navigateToRaftComposerFragment() {
        findNavController().navigate(R.id.action_sectionDetailFragment_to_raftComposerFragment)
    }

    fun navigateToProfileFragment(event: ProfileClicked) {
        // A null own pk never matches, so such a user always takes the other-profile branch; for
        // example, own pk 42 and event pk 42 open my profile with an empty bundle, while event pk
        // 7 opens user 7.
        if (sharedPreferences.ownProfile.pk != null && event.pk.toInt() == sharedPreferences.ownProfile.pk) {
            // user is opening their profile
            val bundle = Bundle()
            findNavController().navigate(R.id.action_sectionDetailFragment_to_myProfileFragment, bundle)
        } else {
            val bundle = Bundle()
            val profile = Profile(event.name, event.imageUrl, event.pk.toInt())
            // A pk of 0, a negative pk or a null pk means no navigation happens at all.
            if ((profile.pk ?: 0) > 0) {
                bundle.putInt("user_pk", profile.pk)
                bundle.putInt("home_community_pk", sharedPreferences.ownProfile.activeCommunity.pk)
                findNavController().navigate(R.id.action_sectionDetailFragment_to_userProfileFragment, bundle)
            }
        }
    }

    companion object {
        private const val PROFILE_REQ = 111
        private const val RAFT_REQ = 112
        const val SECTION = "section"

        @JvmStatic
        fun newInstance(sectionName: String?, sectionUrl: String?, isExplore: Boolean, section: ExploreSection?): SectionDetailFragment {
            val bundle = Bundle()
            bundle.putString("section_name", sectionName)
            bundle.putString("api_url", sectionUrl)
            bundle.putBoolean("is_explore", isExplore)
            bundle.putSerializable(SECTION, section)
            val fragment = SectionDetailFragment()
            fragment.arguments = bundle
            return fragment
        }
    }
}
