/*
 * Shows the settings screen for one raft, passed in under the "raft" argument, and routes its
 * actions to other screens and dialogs. A RaftSettingsPresenter owns the screen's views and calls
 * back into this fragment through the lambdas built in setPresenterInstance and through the public
 * navigateTo methods. Deleting, fetching leader rooms, topic updates and share links go through
 * the activity-shared RaftFrontPageViewModel. Their results come back on raftFlow and are handled
 * in handleRaftState, while loadingState shows or hides the activity's loading overlay.
 * onCreateViewEvent must have set binding before setPresenterInstance reads it, and the presenter
 * must exist before onViewCreated calls initialize.
 */
package com.dorralia.raftr.fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.dorralia.raftr.R
import com.dorralia.raftr.analytics.Analytics
import com.dorralia.raftr.analytics.rafts.TrackRafts
import com.dorralia.raftr.api.entities.EditField
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.api.entities.ShortUrlResult
import com.dorralia.raftr.api.entities.Topic
import com.dorralia.raftr.api.entities.body.CreateRaftBody
import com.dorralia.raftr.api.entities.raft_fp.PopupInfo
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.base.LoadingState
import com.dorralia.raftr.common.extensions.popBackStack
import com.dorralia.raftr.databinding.FragmentRaftSettingsBinding
import com.dorralia.raftr.events.ProfileClicked
import com.dorralia.raftr.main.ui.MainActivity
import com.dorralia.raftr.mvp.model.fragment.RaftSettingsModel
import com.dorralia.raftr.mvp.presenter.fragment.RaftSettingsPresenter
import com.dorralia.raftr.mvp.view.fragment.RaftSettingsView
import com.dorralia.raftr.raftfrontpage.RaftFrontPageViewModel
import com.dorralia.raftr.raftfrontpage.RaftState
import com.dorralia.raftr.rafttopics.RaftTopicsBottomSheetDialogFragment
import com.dorralia.raftr.utils.ViewUtils
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class RaftSettingsFragment : BaseFragment() {
    /**
     * Koin's sharedViewModel scopes this view model to the host activity, so other fragments in
     * the same activity get the same instance and the same currentRaft.
     */
    override val viewModel: RaftFrontPageViewModel by sharedViewModel()

    /**
     * Set in onCreateViewEvent; reading it before that throws because it is lateinit.
     */
    private lateinit var binding: FragmentRaftSettingsBinding
    private var presenter: RaftSettingsPresenter? = null

    override fun onCreateViewEvent(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentRaftSettingsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun setPresenterInstance(): BaseFragmentPresenter {
        // Wires the presenter's callbacks back to this fragment: the view gets delete and
        // leader-transfer actions, and the presenter gets leader-room loading, invite tracking and
        // location navigation. It reads binding and mRootView, so it only works after the view has
        // been inflated.
        presenter = RaftSettingsPresenter(
            RaftSettingsModel(),
            RaftSettingsView(
                this,
                mRootView,
                binding,
                { viewModel.deleteRaft() },
                { onLeaderTransferClicked() }
            ),
            activityPresenter,
            { viewModel.getUserLeaderRoomsForRaft() },
            { raft -> trackOnRaftInvited(raft) },
            { navigateToRaftLocation(it) }
        )
        // Non-null here because it was assigned on the line above; later code uses the same field.
        return presenter!!
    }

    private fun navigateToRaftLocation(raft: Raft) {
        findNavController().navigate(
            R.id.action_raftSettingsFragment_to_raftLocationFragment,
            Bundle().apply {
                // The destination reads the raft under the same "raft" key this screen uses.
                putSerializable("raft", raft)
            }
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Throws if the fragment has no arguments or no Raft under "raft"; newInstance below
        // supplies it.
        val raft = requireArguments().getSerializable("raft") as Raft

        // The presenter gets the raft before the flow and loading observers start, so any state
        // they deliver finds it set up.
        presenter!!.initialize(raft)
        observeRaftFlow()
        observeLoadingState()
        setupUi()
        trackPageViewed()
    }

    override fun getPageName(): String? = "Raft Settings"

    private fun setupUi() {
        binding.shareButton.setOnClickListener {
            onShareClicked()
        }
    }

    private fun onShareClicked() {
        // Works on the view model's current raft, not the argument raft; with no current raft,
        // tapping share does nothing.
        viewModel.currentRaft?.also { raft ->
            viewModel.currentRaft?.also {
                if (it.isFrozen) {
                    ViewUtils.makeAlertDialog(
                        requireContext(),
                        getString(R.string.raft_name_frozen, raft.name),
                        getString(R.string.raft_share_frozen),
                        R.string.ok, { dialog, _ ->
                            dialog.dismiss()
                        }, 0, null, true
                    ).show()
                    // Because also is inline, this return leaves onShareClicked itself, so no link
                    // is built or requested for a frozen raft.
                    return
                }
            }
            val webClientUrl = sharedPreferences.ownProfile.activeCommunity.webClientUrl
            // A raft with no leaderPk gets the bare raft path, for example pk 42 gives the client
            // URL plus /raft/42. Otherwise the link also carries the own profile pk as invited_by
            // and utm_source, and the encoded community name as utm_term.
            val raftLink = if (raft.leaderPk == null) {
                "$webClientUrl/raft/${raft.pk}"
            } else {
                "$webClientUrl/raft/${raft.pk}/?invited_by=${profile.pk}&utm_source=${profile.pk}&utm_term=${Uri.encode(profile.activeCommunity.name)}&utm_campaign=share"
            }
            // Only requests the short URL; the share sheet opens later, when raftFlow delivers
            // OnShareShortUrlSuccess to onShortUrlSuccess.
            viewModel.getShareShortUrl(raftLink)
        }
    }

    private fun showAlertDialog(info: PopupInfo) {
        ViewUtils.makeAlertDialog(
            requireContext(),
            info.title,
            info.text,
            R.string.ok, { dialog, _ ->
                dialog.dismiss()
            }, 0, null, true
        ).show()
    }

    private fun observeRaftFlow() {
        // Collection pauses while the view's lifecycle is below STARTED and is cancelled with the
        // view, so no UI work runs after the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            viewModel.raftFlow.collect { handleRaftState(it) }
        }
    }

    /**
     * Only these four states are acted on; every other RaftState falls into the empty else branch.
     */
    internal fun handleRaftState(raftState: RaftState) {
        when (raftState) {
            is RaftState.OnRaftDeleted -> {
                (requireActivity() as MainActivity).hideBaseLoading()
                // The loading overlay is hidden first because the screen leaves through the
                // project's popBackStack extension, called with 2.
                findNavController().popBackStack(2)
            }

            is RaftState.OnLeaderRoomsReceived -> onLeaderRoomsReceived(raftState.rooms)
            is RaftState.OnRaftTopicUpdated -> onTopicUpdated(raftState.raft)
            is RaftState.OnShareShortUrlSuccess -> onShortUrlSuccess(raftState.url)
            else -> {

            }
        }
    }

    private fun onShortUrlSuccess(url: ShortUrlResult) {
        val sendIntent = Intent().apply {
            action = Intent.ACTION_SEND
            // Falls back to the community's name when it has no display name.
            val communityName = profile.activeCommunity.displayName ?: profile.activeCommunity.name
            putExtra(
                Intent.EXTRA_TEXT, getString(
                    R.string.check_this_raft_share, communityName, profile.name,
                    viewModel.currentRaft?.name, url.absoluteUrl
                )
            )
            putExtra(
                Intent.EXTRA_SUBJECT, getString(
                    R.string.check_this_raft_share_email_subject, viewModel.currentRaft?.name
                )
            )
            type = "text/plain"
        }

        // The chooser lets the user pick a target app each time, instead of a saved default.
        val shareIntent = Intent.createChooser(sendIntent, getString(R.string.share_to))
        startActivity(shareIntent)
    }

    private fun onTopicUpdated(raft: Raft) {
        presenter?.setRaftTopic(raft)
    }

    /**
     * A non-empty list blocks leaving: the dialog only offers to view channels. An empty list
     * leads to a confirmation that actually leaves the raft.
     */
    private fun onLeaderRoomsReceived(rooms: List<Room>) {
        if (rooms.isNotEmpty()) {
            ViewUtils.makeAlertDialog(
                requireContext(),
                R.string.transfer_channel_leader_role,
                R.string.transfer_channel_leader_role_message,
                R.string.view_channels,
                { dialog, _ ->
                    goToBackToChannels()
                    dialog.dismiss()
                },
                R.string.cancel,
                { dialog, _ ->
                    dialog.dismiss()
                }
            ).show()
        } else {
            ViewUtils.makeAlertDialog(
                requireContext(),
                R.string.leave_raft_dialog_title,
                R.string.leave_raft_dialog_message,
                R.string.yes_leave,
                { dialog, _ ->
                    val raft = viewModel.currentRaft!!
                    // The leave is tracked before presenter.leaveRaft is called, so it is tracked
                    // even if leaving then fails.
                    trackRaftUnJoined(raft)
                    presenter?.leaveRaft()
                    dialog.dismiss()
                },
                R.string.cancel,
                { dialog, _ ->
                    dialog.dismiss()
                }
            ).show()
        }
    }

    private fun goToBackToChannels() {
        findNavController().popBackStack()
        // The tab event goes to the main looper 750 ms after the back navigation. This handler is
        // not tied to the fragment's lifecycle, so the event is posted even if the fragment is
        // gone by then.
        Handler(Looper.getMainLooper()).postDelayed({
            bus.post(ShowChannelsTabEvent())
        }, 750)
    }

    private fun onLeaderTransferClicked() {
        ViewUtils.makeAlertDialog(
            requireContext(),
            R.string.transfer_leadership_role,
            R.string.transfer_leadership_role_message,
            R.string.yes_transfer,
            { dialog, _ ->
                navigateToLeaderTransfer()
                dialog.dismiss()
            },
            R.string.cancel,
            { dialog, _ ->
                dialog.dismiss()
            }
        ).show()
    }

    /**
     * Passes the current raft and the "raft_transfer" type so the target screen knows which
     * transfer it is doing.
     */
    private fun navigateToLeaderTransfer() {
        findNavController().navigate(
            R.id.action_raftSettingsFragment_to_leaderTransferFragment,
            Bundle().apply {
                putSerializable("raft", viewModel.currentRaft)
                putString("transfer_type", "raft_transfer")
            }
        )
    }

    private fun observeLoadingState() {
        viewModel.loadingState.apply {
            // Observed with the view's lifecycle owner, so updates stop when the view is
            // destroyed. States other than Loading and OnIdle leave the overlay as it is.
            observe(viewLifecycleOwner) { loadingState ->
                when (loadingState) {
                    is LoadingState.Loading -> {
                        (requireActivity() as MainActivity).showBaseLoading()
                    }

                    is LoadingState.OnIdle -> {
                        (requireActivity() as MainActivity).hideBaseLoading()
                    }

                    else -> {

                    }
                }
            }
        }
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
        raft: Raft?
    ) {
        // Branches are checked in order: a non-empty roomId wins over raftPk, and the create body
        // is used only when both are absent. For example, roomId "" with raftPk 5 takes the second
        // branch.
        when {
            !TextUtils.isEmpty(roomId) -> {
                findNavController().navigate(
                    R.id.action_raftSettingsFragment_to_invitePeopleFragment,
                    Bundle().apply {
                        // A null raftPk in the room branch is sent as -1, because putInt cannot
                        // hold null.
                        putInt("raft_pk", raftPk ?: -1)
                        putString("room_id", roomId)
                        putString("room_name", roomName)
                        putBoolean("is_invite", isInvite)
                        putBoolean("from_navigation", fromNav)
                    }
                )
            }

            raftPk != null -> {
                findNavController().navigate(
                    R.id.action_raftSettingsFragment_to_invitePeopleFragment,
                    Bundle().apply {
                        // Profile and community are added only when non-null, so the target sees a
                        // missing key rather than a null value.
                        profile?.let {
                            putSerializable("profile", profile)
                        }
                        putInt("raft_pk", raftPk)
                        putString("raft_name", raftName)
                        communityPk?.let {
                            putInt("community", communityPk)
                        }
                        putBoolean("is_invite", isInvite)
                        putSerializable("raft", raft)
                    }
                )
            }

            else -> {
                findNavController().navigate(
                    R.id.action_raftSettingsFragment_to_invitePeopleFragment,
                    Bundle().apply {
                        // Used when no raft exists yet; only the pending create body is passed.
                        putSerializable("create_raft_body", body)
                    }
                )
            }
        }
    }

    fun navigateToEditFieldFragment(editField: EditField?, raft: Raft?) {
        findNavController().navigate(
            R.id.action_raftSettingsFragment_to_editFieldFragment,
            Bundle().apply {
                putSerializable("edit_field", editField)
                putSerializable("raft", raft)
            }
        )
    }

    fun navigateToChannelMembersListFragment(raft: Raft) {
        findNavController().navigate(
            R.id.action_raftSettingsFragment_to_channelMemberListFragment,
            Bundle().apply {
                putSerializable("raft", raft)
                putBoolean("from_navigation", true)
            }
        )
    }

    fun navigateToRaftTopicsFragment(raft: Raft) {
        // Opens the topic picker as a bottom sheet with the raft's current topic preselected; the
        // overload below does the same from a bare topic pk.
        RaftTopicsBottomSheetDialogFragment(
            selectedTopicId = raft.topicId,
            callbackTopicSelected = { t -> onRaftTopicSelected(t) }
        ).also {
            it.show(parentFragmentManager, it.tag)
        }
    }

    fun navigateToRaftTopicsFragment(topicPk: Int?) {
        RaftTopicsBottomSheetDialogFragment(
            selectedTopicId = topicPk,
            callbackTopicSelected = { t -> onRaftTopicSelected(t) }
        ).also {
            it.show(parentFragmentManager, it.tag)
        }
    }

    /**
     * A null selection is ignored. A chosen topic is sent to the view model, and handleRaftState
     * passes OnRaftTopicUpdated on to the presenter.
     */
    private fun onRaftTopicSelected(topic: Topic?) {
        topic?.let {
            viewModel.updateRaftTopic(topic)
        }
    }

    fun navigateToRaftPrivacyFragment(raft: Raft?) {
        findNavController().navigate(
            R.id.action_raftSettingsFragment_to_raftPrivacyFragment,
            Bundle().apply {
                // With a null raft the privacy screen gets an empty bundle.
                raft?.let {
                    putSerializable("raft", raft)
                }
            }
        )
    }

    fun navigateToRaftJoinRequestFragment(raft: Raft, mode: Int) {
        findNavController().navigate(
            R.id.action_raftSettingsFragment_to_raftJoinRequestsFragment,
            Bundle().apply {
                putSerializable("raft", raft)
                putInt("mode", mode)
            }
        )
    }

    /**
     * The same banned-members screen serves rafts and rooms; the LimitType value tells it which
     * list to show.
     */
    fun navigateToBannedMembersFragment(raft: Raft?, room: Room?, banned: BannedMembersFragment.LimitType) {
        findNavController().navigate(
            R.id.action_raftSettingsFragment_to_bannedMembersFragment,
            Bundle().apply {
                putSerializable("raft", raft)
                putSerializable("room", room)
                putSerializable("type", banned)
            }
        )
    }

    fun navigateToContentSettingsFragment(raft: Raft?, type: ContentSettingsFragment.SettingsType?) {
        findNavController().navigate(
            R.id.action_raftSettingsFragment_to_contentSettingsFragment,
            Bundle().apply {
                putSerializable("raft", raft)
                putSerializable("settings_type", type)
            }
        )
    }

    fun navigateToMoreSettingsFragment(raft: Raft) {
        findNavController().navigate(
            R.id.action_raftSettingsFragment_to_moreSettingsFragment,
            Bundle().apply {
                putSerializable("raft", raft)
            }
        )
    }

    /**
     * Reports the raft the user is leaving, together with the own profile, to the analytics
     * tracker.
     */
    private fun trackRaftUnJoined(raft: Raft) {
        Analytics.with(requireContext()).track(
            TrackRafts.onRaftUnJoined(profile, raft)
        )
    }

    /**
     * Passed to the presenter as its invite callback in setPresenterInstance.
     */
    private fun trackOnRaftInvited(raft: Raft) {
        Analytics.with(requireContext()).track(
            TrackRafts.onRaftInvitedList(profile, raft)
        )
    }

    fun navigateToProfileFragment(event: ProfileClicked) {
        // The event's pk is converted with toInt and compared to the own profile's pk; a match
        // opens the own profile screen instead.
        if (event.pk.toInt() != sharedPreferences.ownProfile.pk) {
            Bundle().also { bundle ->
                Profile(event.name, event.imageUrl, event.pk.toInt()).apply {
                    pk?.let {
                        // Navigation happens only for a positive pk, so a pk of 0 or below does
                        // nothing. The home community pk is taken from the own profile's active
                        // community.
                        if (it > 0) {
                            bundle.putInt("user_pk", it)
                            bundle.putInt(
                                "home_community_pk",
                                sharedPreferences.ownProfile.activeCommunity.pk
                            )
                            findNavController().navigate(
                                R.id.action_raftSettingsFragment_to_userProfileFragment,
                                bundle
                            )
                        }
                    }
                }
            }
        } else {
            findNavController().navigate(
                R.id.action_raftSettingsFragment_to_myProfileFragment,
                Bundle()
            )
        }
    }

    companion object {
        /**
         * Puts the raft under the "raft" key that onViewCreated reads back.
         */
        @JvmStatic
        fun newInstance(raft: Raft) =
            RaftSettingsFragment().apply {
                arguments = Bundle().apply {
                    putSerializable("raft", raft)
                }
            }
    }
}
