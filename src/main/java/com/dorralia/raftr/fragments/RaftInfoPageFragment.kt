/*
 * Shows the info page of one raft: the raft comes in through the fragment arguments, is handed to
 * the presenter, and drives requests on the activity-shared RaftFrontPageViewModel for
 * notification preferences, recent media, the last poll and event, recent files and bookmarks. The
 * answers come back as RaftState values on the view model's raft flow, which observeRaftFlow
 * collects and handleRaftState routes to handlers that fill or hide each section. The presenter is
 * built with lambdas that reach back into the view model and the analytics calls here. It calls
 * the public navigate methods, which, like the private ones, put arguments in a Bundle and follow
 * a navigation action from this page.
 */
package com.dorralia.raftr.fragments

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
import com.dorralia.raftr.activities.MessageDetail
import com.dorralia.raftr.analytics.Analytics
import com.dorralia.raftr.analytics.notification.TrackNotification
import com.dorralia.raftr.analytics.rafts.TrackRafts
import com.dorralia.raftr.api.entities.Attachment
import com.dorralia.raftr.api.entities.NotificationsPreference
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.api.entities.Topic
import com.dorralia.raftr.api.entities.body.CreateRaftBody
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.channel.ui.ChatRoomRecentMediaAdapter
import com.dorralia.raftr.channel.ui.setEventCard
import com.dorralia.raftr.channel.ui.setFile
import com.dorralia.raftr.channel.ui.setPollCard
import com.dorralia.raftr.channel.ui.showTimeStamp
import com.dorralia.raftr.databinding.FragmentRaftInfoPageBinding
import com.dorralia.raftr.editnotificationsetting.NotificationPreferenceAdapter
import com.dorralia.raftr.mvp.model.fragment.RaftInfoPageModel
import com.dorralia.raftr.mvp.presenter.fragment.RaftInfoPagePresenter
import com.dorralia.raftr.mvp.view.fragment.RaftInfoPageView
import com.dorralia.raftr.raftfrontpage.RaftFrontPageViewModel
import com.dorralia.raftr.raftfrontpage.RaftState
import com.dorralia.raftr.utils.SearchType
import com.dorralia.raftr.utils.ViewUtils

import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class RaftInfoPageFragment : BaseFragment() {

    /**
     * Obtained through Koin's sharedViewModel, so the instance belongs to the activity and its
     * room and currentRaft are seen by other fragments of the same activity.
     */
    override val viewModel: RaftFrontPageViewModel by sharedViewModel()

    /**
     * Assigned in onViewCreated; the click handlers that read it must not run before then or
     * lateinit throws.
     */
    private lateinit var raft: Raft

    /**
     * Nullable, and every handler reads it with safe calls, so a RaftState that arrives while it
     * is null changes no view.
     */
    private var binding: FragmentRaftInfoPageBinding? = null
    private var presenter: RaftInfoPagePresenter? = null

    override fun onCreateViewEvent(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentRaftInfoPageBinding.inflate(inflater, container, false)
        // The binding was assigned on the previous line, so the !! here cannot fail.
        return binding?.root!!
    }

    override fun setPresenterInstance(): BaseFragmentPresenter {
        // The view receives binding as it is at this call, so if this runs before
        // onCreateViewEvent it gets null; the lambdas let the presenter reach the view model and
        // analytics without holding them.
        presenter = RaftInfoPagePresenter(
            model = RaftInfoPageModel(),
            view = RaftInfoPageView(
                fragment = this,
                rootView = mRootView,
                binding = binding,
            ),
            activityPresenter = activityPresenter,
            getLeaderRooms = {
                viewModel.getUserLeaderRoomsForRaft()
            },
            trackRaftInvited = { raft, invitedUser ->
                trackRaftInvited(raft, invitedUser)
            },
            trackRaftMuteUpdate = { raft, notificationSetting ->
                trackRaftMuteUpdate(raft, notificationSetting)
            },
        ).also { it.setSharedPreferences(sharedPreferences) }
        // The also chain above has just assigned presenter, so this returns that same instance.
        return presenter!!
    }

    /**
     * Records the new notification setting string for the raft, with the current profile as owner.
     */
    private fun trackRaftMuteUpdate(raft: Raft, notificationSetting: String) {
        Analytics.with(requireContext()).track(
            TrackRafts.onRaftMuteUpdated(
                owner = profile,
                raft = raft,
                notificationSetting = notificationSetting
            )
        )

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The collector is registered before any of the requests below are made (the view is
        // CREATED in the same step), so no answer is lost; it collects until the view is destroyed.
        observeRaftFlow()

        // Reads the key written by newInstance; requireArguments throws when there are no
        // arguments, and the cast throws when the value is missing or of another type.
        raft = requireArguments().getSerializable("raft") as Raft

        // Depends on setPresenterInstance having run first, otherwise the !! throws.
        presenter!!.initialize(raft)

        viewModel.getRaftPreferences(raft.pk.toString())

        // Channel preferences are requested only when the raft has a default chat room; otherwise
        // that list keeps its layout state.
        raft.defaultChatRoom?.let {
            viewModel.getChannelPreferences(it.pk.toString())
        }

        // viewModel.room is set first because the counts below are read from it, and the
        // navigateToChatRoom methods send it on later. A count decides between requesting data and
        // hiding a section: for example, mediaCount 0 hides the media section and sends no media
        // request. Files and bookmarks are always requested, and their answers decide visibility.
        if (raft.hasChatrooms()) {
            viewModel.room = raft.defaultChatRoom
            if (viewModel.room.mediaCount > 0)
                viewModel.getRecentChatRoomMedia()
            else
                hideMediaSection()
            if (viewModel.room.pollCount > 0)
                viewModel.getLastChatRoomPoll()
            else
                hidePollsSection()
            if (viewModel.room.eventCount > 0)
                viewModel.getLastChatRoomEvent()
            else
                hideEventsSection()
            viewModel.getRecentChatRoomFiles()
            viewModel.checkForBookmarks()
        }

        // Attaches the adapters and click listeners after the requests are sent; the adapters are
        // fields, so they exist before any answer is handled.
        setupUi()

        trackPageViewed()
    }

    override fun getPageName(): String {
        return "Raft Info"
    }

    private fun hideMediaSection() {
        binding?.mediaSection?.visibility = View.GONE
    }

    private fun hidePollsSection() {
        binding?.pollsSection?.visibility = View.GONE
    }

    private fun hideEventsSection() {
        binding?.eventsSection?.visibility = View.GONE
    }

    private fun hideFilesSection() {
        binding?.filesSection?.visibility = View.GONE
    }

    private fun observeRaftFlow() {
        viewLifecycleOwner.lifecycleScope.launchWhenCreated {
            viewModel.getRaftFlow()
                .collect { state -> handleRaftState(state) }
        }
    }

    /**
     * State types other than those listed fall into the empty else branch and are ignored.
     */
    fun handleRaftState(state: RaftState) {
        when (state) {
            is RaftState.OnChannelPreferencesReceived -> onPreferencesReceived(state.preferences)
            is RaftState.OnRaftPreferencesReceived -> onRaftPreferencesReceived(state.preferences)
            is RaftState.OnLeaderRoomsReceived -> onLeaderRoomsReceived(state.rooms)
            is RaftState.OnRecentMediaReceived -> onRecentMediaReceived(state.media)
            is RaftState.OnLastPollReceived -> onLastPollReceived(state.poll)
            is RaftState.OnLastEventReceived -> onLastEventReceived(state.event)
            is RaftState.OnRecentFilesReceived -> onRecentFilesReceived(state.files)
            is RaftState.OnBookmarksCheckReceived -> onBookmarksCheckReceived(state.hasBookmarks)
            else -> {
            }
        }
    }

    private fun onBookmarksCheckReceived(hasBookmarks: Boolean) {
        // Sets visibility both ways, so a later answer can hide the section again.
        binding?.bookmarksSection?.visibility = if (hasBookmarks) View.VISIBLE else View.GONE
    }

    /**
     * Flattens every message's images and video into one list. Example: a message with 3 images
     * and one with a video give 4 items. clearList replaces earlier items, and the section is
     * shown even when the list ends up empty.
     */
    private fun onRecentMediaReceived(media: List<MessageDetail>) {
        binding?.mediaSection?.visibility = View.VISIBLE
        val files = ArrayList<Any>()
        for (message in media) {
            if (message.images != null) files.addAll(message.images!!)
            if (message.video != null) files.add(message.video!!)
        }
        recentMediaAdapter.updateList(files, clearList = true)
    }

    /**
     * Built with the fragment rather than the view, so it outlives a view recreation and is
     * re-attached in setupUi.
     */
    private val recentMediaAdapter: ChatRoomRecentMediaAdapter = ChatRoomRecentMediaAdapter()

    private fun onLastPollReceived(poll: MessageDetail) {
        binding?.pollsSection?.visibility = View.VISIBLE

        setPollCard(poll)
    }

    private fun setPollCard(chatMessage: MessageDetail) {
        binding?.let { binding ->
            binding.pollCard.root.background = null
            binding.pollCard.setPollCard(chatMessage)
            binding.pollCard.showTimeStamp(chatMessage)
        }
    }

    private fun onLastEventReceived(event: MessageDetail) {
        // Only a message with a post shows the section; with a null post nothing changes and the
        // section stays as it was.
        event.post?.let {
            binding?.let { binding ->
                binding.eventsSection.visibility = View.VISIBLE
                binding.eventCard.setEventCard(
                    profile = profile,
                    it,
                )
            }
        }
    }

    /**
     * Shows at most two files. Example: 3 files show the first two, 1 file hides the second card,
     * and 0 files hide the whole section.
     */
    private fun onRecentFilesReceived(files: List<Attachment>) {
        if (files.isEmpty()) {
            hideFilesSection()
            return
        }
        val firstFile = files.first()
        val secondFile = if (files.size > 1) files[1] else null

        binding?.let { binding ->
            binding.filesSection.visibility = View.VISIBLE

            binding.firstFile.setFile(firstFile)

            secondFile?.let {
                binding.secondFile.root.visibility = View.VISIBLE
                binding.secondFile.setFile(it)
            } ?: kotlin.run {
                binding.secondFile.root.visibility = View.GONE
            }
        }
    }

    /**
     * Handles the answer to the leader-rooms request. A non-empty list offers only the way back to
     * the channels, so leaving is not reachable from this dialog. An empty list shows the leave
     * confirmation.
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
                    trackRaftUnJoined(viewModel.currentRaft!!)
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
        // The page is popped first, and the ShowChannelsTabEvent is posted on the main looper 750
        // ms later instead of right away.
        findNavController().popBackStack()
        Handler(Looper.getMainLooper()).postDelayed({
            getBus().post(ShowChannelsTabEvent())
        }, 750L)
    }

    // UI:  Notifications
    private fun onPreferencesReceived(preferences: List<NotificationsPreference>) {
        if (preferences.isEmpty()) {
            // An empty list hides the channel preferences list; a later non-empty answer shows it
            // again.
            binding?.notificationPreferences?.preferencesList?.visibility = View.GONE
            return
        }
        binding?.notificationPreferences?.preferencesList?.visibility = View.VISIBLE
        preferencesAdapter.updateList(preferences, true)
    }

    /**
     * Clicks on a channel preference open the chat notification editor through
     * onPreferenceClicked.
     */
    private val preferencesAdapter =
        NotificationPreferenceAdapter(true, { preference -> onPreferenceClicked(preference) })

    private fun onRaftPreferencesReceived(preferences: List<NotificationsPreference>) {
        binding?.let { binding ->
            if (preferences.isEmpty()) {
                binding.notificationPreferences.raftPreferencesList.visibility = View.GONE
                return
            }
            binding.notificationPreferences.raftPreferencesList.visibility = View.VISIBLE
            raftPreferencesAdapter.updateList(preferences, true)
        }
    }

    /**
     * Uses the adapter's default first argument; clicks open the raft notification editor.
     */
    private val raftPreferencesAdapter =
        NotificationPreferenceAdapter { preference ->
            onRaftNotificationsSettingsClicked(preference)
        }

    private fun onPreferenceClicked(notificationsPreference: NotificationsPreference) {
        val bundle = Bundle()
        // raft.defaultChatRoom may be null here, and then a null room is put in the bundle.
        bundle.putSerializable("room", raft.defaultChatRoom)
        bundle.putSerializable("notification_preference", notificationsPreference)
        findNavController().navigate(
            R.id.action_raftInfoPageFragment_to_editChatNotificationSetting,
            bundle
        )
    }

    private fun onRaftNotificationsSettingsClicked(notificationsPreference: NotificationsPreference) {
        val bundle = Bundle()
        bundle.putSerializable("raft", raft)
        bundle.putSerializable("notification_preference", notificationsPreference)
        findNavController().navigate(
            R.id.action_raftInfoPageFragment_to_editRaftNotificationSetting,
            bundle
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
        raft: Raft?,
    ) {
        // TextUtils.isEmpty is true for both null and "", so the three branches are: room invite
        // when roomId has text, raft invite when raftPk is set, otherwise the create-raft body.
        // Example: roomId "" and raftPk 5 take the second branch.
        if (!TextUtils.isEmpty(roomId)) {
            val bundle = Bundle()
            // A null raftPk is sent as -1, since putInt cannot hold null.
            bundle.putInt("raft_pk", raftPk ?: -1)
            bundle.putString("room_id", roomId)
            bundle.putString("room_name", roomName)
            bundle.putBoolean("is_invite", isInvite)
            bundle.putBoolean("from_navigation", fromNav)
            bundle.putSerializable("room", room)

            findNavController().navigate(
                R.id.action_raftInfoPageFragment_to_invitePeopleFragment,
                bundle
            )
        } else {
            if (raftPk != null) {
                val bundle = Bundle()
                // The profile and community keys are left out entirely when null, rather than
                // stored as null.
                if (profile != null) bundle.putSerializable("profile", profile)
                bundle.putInt("raft_pk", raftPk)
                bundle.putString("raft_name", raftName)
                if (communityPk != null) bundle.putInt("community", communityPk)
                bundle.putBoolean("is_invite", isInvite)
                bundle.putSerializable("raft", raft)
                findNavController().navigate(
                    R.id.action_raftInfoPageFragment_to_invitePeopleFragment,
                    bundle
                )
            } else {
                val bundle = Bundle()
                // Only the body is sent in this case; isInvite, raft and the other arguments are
                // dropped.
                bundle.putSerializable("create_raft_body", body)
                findNavController().navigate(R.id.action_raftInfoPageFragment_to_invitePeopleFragment, bundle)
            }
        }
    }

    fun navigateToChannelPollsFragment(
        roomPk: Long,
        roomImageUrl: String?,
        fromNav: Boolean
    ) {
        val bundle = Bundle()
        bundle.putLong("room_pk", roomPk)
        bundle.putString("room_image_url", roomImageUrl)
        bundle.putBoolean("from_navigation", fromNav)
        findNavController().navigate(
            R.id.action_raftInfoPageFragment_to_channelPollsFragment,
            bundle
        )
    }

    fun navigateToBookMarksFragment(
        roomPk: String?,
        roomImageUrl: String?,
        isRoom: Boolean,
        fromNav: Boolean
    ) {
        val bundle = Bundle()
        bundle.putString("room_pk", roomPk)
        bundle.putString("room_image_url", roomImageUrl)
        bundle.putBoolean("room", isRoom)
        bundle.putBoolean("from_navigation", fromNav)
        findNavController().navigate(
            R.id.action_raftInfoPageFragment_to_bookmarksFragment,
            bundle
        )
    }

    fun navigateToRaftMembersFragment(raft: Raft?, forOnline: Boolean) {
        val bundle = Bundle()
        bundle.putSerializable("raft", raft)
        bundle.putBoolean("online", forOnline)
        findNavController().navigate(
            R.id.action_raftInfoPageFragment_to_raftMembersFragment,
            bundle
        )
    }

    fun navigateToSearchResultsFragment(topic: Topic) {
        val bundle = Bundle()
        // An empty query with mode RAFT and the topic opens the results filtered by that topic
        // rather than by text.
        bundle.putString("query", "")
        bundle.putString("mode", SearchType.RAFT.toString())
        bundle.putSerializable("topic", topic)
        findNavController().navigate(
            R.id.action_raftInfoPageFragment_to_searchResultsFragment,
            bundle
        )
    }

    fun navigateToChannelFilesFragment(room: Room) {
        val bundle = Bundle()
        bundle.putSerializable("room", room)
        findNavController().navigate(
            R.id.action_raftInfoPageFragment_to_channelFilesFragment,
            bundle
        )
    }

    private fun trackRaftUnJoined(raft: Raft) {
        Analytics.with(requireContext())
            .track(
                TrackRafts.onRaftUnJoined(
                    profile, raft
                )
            )
    }

    private fun trackRaftInvited(raft: Raft, invitedUser: Profile) {
        Analytics.with(requireContext())
            .track(
                TrackRafts.onRaftInvitedList(
                    profile, raft, listOf(invitedUser.pk)
                )
            )
    }

    fun navigateToNotificationsSettings() {
        // Tracks the view with the own profile from shared preferences and the source label
        // "INFO_RAFT", then navigates without arguments.
        Analytics.with(requireContext()).track(
            TrackNotification.onNotificationSettingsViewed(
                sharedPreferences.ownProfile,
                "INFO_RAFT")
        )
        findNavController().navigate(
            R.id.action_raftInfoPageFragment_to_notificationsSettingsFragment
        )
    }

    private fun navigateToChatRoomMedia() {
        val bundle = Bundle()
        // viewModel.room is set only in onViewCreated when the raft has chat rooms; this and the
        // following chat room methods send whatever value it holds.
        bundle.putSerializable("room", viewModel.room)
        findNavController().navigate(
            R.id.action_raftInfoPageFragment_to_chatRoomMediaFragment,
            bundle
        )
    }

    private fun navigateToChatRoomPolls() {
        val bundle = Bundle()
        bundle.putSerializable("room", viewModel.room)
        findNavController().navigate(
            R.id.action_raftInfoPageFragment_to_chatRoomPollsFragment,
            bundle
        )
    }

    private fun navigateToChatRoomEvents() {
        val bundle = Bundle()
        bundle.putSerializable("room", viewModel.room)
        findNavController().navigate(
            R.id.action_raftInfoPageFragment_to_chatRoomEventsFragment,
            bundle
        )
    }

    private fun navigateToChatRoomFiles() {
        val bundle = Bundle()
        bundle.putSerializable("room", viewModel.room)
        findNavController().navigate(
            R.id.action_raftInfoPageFragment_to_chatRoomFilesFragment,
            bundle
        )
    }

    private fun navigateToChatRoomBookmarks() {
        val bundle = Bundle()
        bundle.putSerializable("room", viewModel.room)
        findNavController().navigate(
            R.id.action_raftInfoPageFragment_to_chatRoomBookmarksFragment,
            bundle
        )
    }

    private fun setupUi() {
        binding?.let { binding ->
            binding.mediaList.adapter = recentMediaAdapter
            binding.notificationPreferences.preferencesList.adapter = preferencesAdapter
            binding.notificationPreferences.raftPreferencesList.adapter = raftPreferencesAdapter
            binding.seeAllMediaButton.setOnClickListener {
                navigateToChatRoomMedia()
            }
            // The media list and its see-all button open the same media screen, as the poll card
            // and its button both open the polls screen.
            binding.mediaList.setOnClickListener {
                navigateToChatRoomMedia()
            }
            binding.seeAllPollsButton.setOnClickListener {
                navigateToChatRoomPolls()
            }
            binding.pollCard.root.setOnClickListener {
                navigateToChatRoomPolls()
            }
            binding.seeAllEventsButton.setOnClickListener {
                navigateToChatRoomEvents()
            }
            binding.seeAllFilesButton.setOnClickListener { navigateToChatRoomFiles() }
            // Bookmarks have a click area instead of a see-all button; its section's visibility
            // follows the bookmarks check.
            binding.bookmarksClickArea.setOnClickListener { navigateToChatRoomBookmarks() }
        }
    }

    companion object {

        @JvmStatic
        fun newInstance(raft: Raft): RaftInfoPageFragment {
            return RaftInfoPageFragment().apply {
                arguments = Bundle().apply {
                    // Stores the raft under the "raft" key that onViewCreated reads back.
                    putSerializable("raft", raft)
                }
            }
        }
    }
}
