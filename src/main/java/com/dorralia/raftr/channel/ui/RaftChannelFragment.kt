/*
 * Hosts one conversation screen, either a channel or a direct message, chosen by the "room"
 * argument, which defaults to true. In channel mode it loads the channel and its pending requests
 * and shows or hides the settings nudge. In direct-message mode it hides the tabs and loads the
 * other user's profile. Results come back as RaftChannelState values from a view model shared
 * across the activity. handleRaftChannelState routes each state to a handler, and most handlers
 * call setIdle once they are done. The chat itself is a GroupChatFragment added to a pager. Many
 * public navigate methods build a Bundle for a navigation action or forward the call to that chat
 * page.
 */
package com.dorralia.raftr.channel.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.google.android.material.tabs.TabLayoutMediator
import com.dorralia.raftr.R
import com.dorralia.raftr.activities.ReportActivity
import com.dorralia.raftr.adapters.PagerFragmentsAdapter
import com.dorralia.raftr.analytics.Analytics
import com.dorralia.raftr.analytics.channels.TrackChannels
import com.dorralia.raftr.analytics.notification.TrackNotification
import com.dorralia.raftr.api.PagedResult
import com.dorralia.raftr.api.entities.ChatRoomRequest
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.api.entities.body.MuteAllNotificationsData
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.common.activityResults.ActivityResults
import com.dorralia.raftr.databinding.FragmentRaftChannelBinding
import com.dorralia.raftr.editnotificationsetting.MuteNotificationsBottomSheetFragment
import com.dorralia.raftr.events.CommentPostClicked
import com.dorralia.raftr.events.ProfileClicked
import com.dorralia.raftr.explore.ChannelSettingsNudgeClickEvent
import com.dorralia.raftr.explore.ChannelSettingsNudgeViewedEvent
import com.dorralia.raftr.fragments.GroupChatFragment
import com.dorralia.raftr.main.ui.MainActivity
import com.dorralia.raftr.nudge.NudgeData
import com.dorralia.raftr.nudge.UserNudge
import com.dorralia.raftr.utils.ChatUtils
import com.dorralia.raftr.utils.NotificationMatcher
import com.dorralia.raftr.utils.ViewUtils
import com.dorralia.raftr.views.DmOptionsBottomSheetFragment
import java.io.Serializable
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

/**
 * Outer screen that wraps the chat page in a ViewPager2 with a tab strip, a header and action
 * buttons whose meaning depends on channel or direct-message mode.
 */
class RaftChannelFragment : BaseFragment() {

    /**
     * Created in setupUi, which onViewCreated runs before any state is collected, so setDmChat and
     * onChannelSuccess can always add pages to it.
     */
    private lateinit var pagerFragmentsAdapter: PagerFragmentsAdapter
    /**
     * Assigned only when the chat page is added, in setDmChat or on the first channel success. The
     * navigateToCreate methods read it, so calling them before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var groupChatFragment: GroupChatFragment
    /**
     * Set in onCreateView; every view access in this class goes through it.
     */
    private lateinit var binding: FragmentRaftChannelBinding
    private var nudgeAnimationCount = 0

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        binding = FragmentRaftChannelBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onCreateViewEvent(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        TODO("Not yet implemented")
    }

    /**
     * In channel mode this returns an empty string until the room has loaded, then "Chatroom
     * <name> <pk>", for example "Chatroom <name> 12" for room pk 12. In direct-message mode it
     * returns plain "Chat" until the profile arrives.
     */
    override fun getPageName(): String? =
        if (requireArguments().getBoolean("room", true)) {
            if (viewModel.isRoomInitialized()) {
                "Chatroom ${ChatUtils.getChatRoomName(viewModel.room)} ${viewModel.room.pk}"
            } else ""
        } else {
            if (viewModel.userProfile != null) "Chat ${viewModel.userProfile?.name} ${viewModel.userProfile?.pk}" else "Chat"
        }

    /**
     * The Koin sharedViewModel delegate scopes this view model to the host activity, so its room,
     * profile and state stay alive after this fragment's view is destroyed.
     */
    protected override val viewModel by sharedViewModel<RaftChannelViewModel>()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs before collection starts and before any data is requested, because the state
        // handlers need the adapter and the view pager to exist.
        setupUi()

        // Collection is tied to the view lifecycle, so it pauses below STARTED and ends when the
        // view is destroyed.
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            viewModel.raftChannelStatesAsFlow.collect { handleRaftChannelState(it) }
        }

        // In channel mode this number is the channel pk; in direct-message mode it is passed to
        // getProfile as the other user's pk. getInt returns 0 when the key is absent.
        val channelPk = requireArguments().getInt("room_pk")
        if (requireArguments().getBoolean("room", true)) {
            viewModel.getChannel(channelPk)
            viewModel.getChannelRequests(channelPk)
            // Reads the pending nudges from the host activity, which must be a MainActivity; any
            // other host makes this cast throw.
            setNudgeView((activity as MainActivity).nudges)
        } else {
            // A direct message has a single chat page, so the tab strip and its divider are
            // hidden.
            binding.tabLayout.visibility = View.GONE
            binding.divider.visibility = View.GONE
            viewModel.getProfile(channelPk)
            setDmChat()
        }
    }

    override fun setPresenterInstance(): BaseFragmentPresenter? {
        return null
    }

    /**
     * Shows or hides the channel settings nudge
     * */
    private fun setNudgeView(pendingNudges: List<UserNudge>?) {
        // A null nudge list is handled the same way as a list with no matching nudge: the plain
        // info button is shown.
        if (pendingNudges != null) {
            if (shouldShowChannelInfoNudge(pendingNudges)) {
                showSettingsNudge()
            } else {
                hideSettingsNudge()
            }
        } else {
            hideSettingsNudge()
        }
    }

    private fun hideSettingsNudge() {
        binding.infoAnimationView.visibility = View.GONE
        binding.infoButton.visibility = View.VISIBLE
    }

    /**
     * The animation takes the info button's place. The viewed event is posted only if the
     * activity's nudges include one titled like CHAT_SETTINGS; otherwise the animation still shows
     * but no event is sent.
     */
    private fun showSettingsNudge() {
        binding.infoAnimationView.visibility = View.VISIBLE
        binding.infoButton.visibility = View.GONE
        (activity as MainActivity).nudges?.firstOrNull {
            it.title == NudgeData.CHAT_SETTINGS.title
        }?.let {
            bus.post(ChannelSettingsNudgeViewedEvent(it))
        }
    }
    /**
     * With no matching nudge this does nothing, so the animation stays visible; with a match it
     * posts the click event and swaps back to the info button.
     */
    private fun onSettingsNudgeClicked() {
        (activity as MainActivity).nudges?.firstOrNull {
            it.title == NudgeData.CHAT_SETTINGS.title
        }?.let {
            bus.post(ChannelSettingsNudgeClickEvent(it))
            hideSettingsNudge()
        }
    }

    /**
     * Direct-message setup. It copies the room pk, the room name and show_permission into the chat
     * page's arguments, sets "room" to false and "hide_nav_bar" to true, then repurposes the info
     * and members buttons.
     */
    private fun setDmChat() {
        groupChatFragment = GroupChatFragment()
        val bundle = Bundle()
        bundle.putInt(
            "room_pk",
            requireArguments().getInt("room_pk")
        )
        bundle.putString(
            "room_name",
            requireArguments().getString("room_name")
        )
        bundle.putBoolean("room", false)
        bundle.putBoolean("hide_nav_bar", true)
        bundle.putBoolean(
            "show_permission",
            requireArguments().getBoolean("show_permission", false)
        )
        groupChatFragment.arguments = bundle
        pagerFragmentsAdapter.addFragment(groupChatFragment, getString(R.string.chat))
        // Tells ViewPager2 about the new page so the chat is actually shown.
        pagerFragmentsAdapter.notifyDataSetChanged()
        // In a direct message the info button opens the options sheet, so it shows the more icon.
        binding.infoButton.setImageResource(R.drawable.ic_more)
        binding.membersButton.setOnClickListener {
            // The room pk is used as the profile pk here, the same value getProfile receives, so
            // the members button opens the other user's profile.
            val bundle = ProfileClicked(
                requireArguments().getInt("room_pk"),
                requireArguments().getString("room_name"),
                null
            )
            navigateToProfileFragment(bundle)
        }
        binding.infoButton.setOnClickListener {
            showOptionsDialog()
        }
    }

    private fun showOptionsDialog() {
        // Nothing opens until the profile has loaded, since the sheet is built from it.
        val user = viewModel.userProfile
        user?.let {
            val dmOptionsDialog = DmOptionsBottomSheetFragment(
                user,
                { onMuteDMConversation() },
                { onUnMuteDMConversation() },
                ::onReportUser,
                ::onBlockUser,
                ::onHideConversation
            )
            // The sheet goes on the activity's fragment manager, so the context must be an
            // AppCompatActivity.
            dmOptionsDialog.show(
                (context as AppCompatActivity).supportFragmentManager,
                dmOptionsDialog.tag
            )
        }
    }

    internal fun handleRaftChannelState(raftChannelState: RaftChannelState) {
        // Only five states are handled; every other state is ignored here.
        when (raftChannelState) {
            is RaftChannelState.OnChannelSuccess -> onChannelSuccess(raftChannelState.channel)
            is RaftChannelState.OnProfileSuccess -> onProfileRecevied()
            is RaftChannelState.OnRequestsSuccess -> onChatRequestsSuccess(raftChannelState.requests)
            is RaftChannelState.OnBlockUserSuccess -> onBlockUserSuccess()
            is RaftChannelState.OnHideConversationSuccess -> onHideConversationSuccess()
            else -> {}
        }
    }

    private fun onProfileRecevied() {
        trackPageViewed()
    }

    private fun onChatRequestsSuccess(requests: PagedResult<ChatRoomRequest>) {
        // The red dot depends only on the requests in this page of results: one request or more
        // shows it, none hides it.
        binding.requestsDot.visibility = if (requests.result.isNotEmpty()) {
            View.VISIBLE
        } else View.GONE
    }

    /**
     * The first OnChannelSuccess adds the chat page, and each one rebinds every listener. setIdle at the end
     * moves the shared state off this success once it has been handled.
     */
    private fun onChannelSuccess(channel: Room) {
        // Storing the room lets isRoomInitialized, getPageName and the navigate methods read it.
        viewModel.room = channel
        trackPageViewed()
        // Repeated successes, for example after refreshChannel, find a page already present, so
        // the chat page is never added twice.
        if (pagerFragmentsAdapter.itemCount == 0) {
            groupChatFragment = GroupChatFragment.newInstance(channel)
            pagerFragmentsAdapter.addFragment(groupChatFragment, getString(R.string.chat))
            pagerFragmentsAdapter.notifyDataSetChanged()
        }

        binding.settingsButton.setOnClickListener {
            navigateToChannelSettings()
        }
        binding.membersButton.setOnClickListener {
            navigateToMembersFragment()
        }
        binding.infoButton.setOnClickListener {
            navigateToChannelInfo()
        }

        binding.infoAnimationView.setOnClickListener {
            onSettingsNudgeClicked()
        }
        // Clearing the old listeners first stops each success from stacking another listener onto
        // the animation.
        binding.infoAnimationView.removeAllAnimatorListeners()
        binding.infoAnimationView.addAnimatorListener(ChannelSuccessAnimatorListener(binding))

        // This only makes the button visible; nothing here hides it again if a later room is not
        // admin.
        if (channel.isAdmin) {
            binding.settingsButton.visibility = View.VISIBLE
        }
        // Moves the shared state off this success so the same value is not handled again.
        viewModel.setIdle()
    }

    /**
     * Each channel navigation passes the loaded room as a Serializable under "room"; these are
     * reached only from listeners bound after the room is set.
     */
    private fun navigateToMembersFragment() {
        val bundle = Bundle()
        bundle.putSerializable("room", viewModel.room)
        findNavController().navigate(
            R.id.action_raftChannelFragment_to_raftMembersFragment,
            bundle
        )
    }

    fun navigateToChannelInfo() {
        // Hides the nudge animation when the info screen is opened, even if the nudge itself was
        // not clicked.
        hideSettingsNudge()
        val bundle = Bundle()
        bundle.putSerializable("room", viewModel.room)
        findNavController().navigate(
            R.id.action_raftChannelFragment_to_raftChannelInfoFragment,
            bundle
        )
    }
    private fun navigateToChannelSettings() {
        val bundle = Bundle()
        bundle.putSerializable("room", viewModel.room)
        findNavController().navigate(
            R.id.action_raftChannelFragment_to_raftChannelSettingsFragment,
            bundle
        )
    }

    private fun setupUi() {
        // The adapter is hosted by this fragment, so its pages are child fragments tied to this
        // fragment's lifecycle.
        pagerFragmentsAdapter = PagerFragmentsAdapter(this)

        val raftName = requireArguments().getString("raft_name")
        raftName?.let {
            binding.raftName.text = it
        } ?: let {
            binding.raftName.visibility = View.GONE
        }
        binding.channelName.text = requireArguments().getString("room_name")
        val viewPager = binding.viewPager
        viewPager.adapter = pagerFragmentsAdapter
        // Tab titles come from the adapter, using the title given to each page in addFragment.
        TabLayoutMediator(binding.tabLayout, binding.viewPager) { tab, position ->
            tab.text = pagerFragmentsAdapter.getTitle(position)
        }.attach()

        binding.backButton.setOnClickListener {
            requireActivity().onBackPressed()
        }

        binding.raftName.setOnClickListener {
            navigateToRaftFrontPage()
        }
    }

    private fun navigateToRaftFrontPage() {
        val bundle = Bundle()
        // Requires a loaded room with a raft that has a pk; both double-bang operators throw if
        // either is null.
        bundle.putInt("raft_pk", viewModel.room.raft!!.pk!!)
        findNavController().navigate(
            R.id.action_raftChannelFragment_to_raftFrontPageFragment,
            bundle
        )
    }

    /**
     * Every navigateToPostFragment overload goes to the isolated view and passes the post id as a
     * String.
     */
    fun navigateToPostFragment(post: Post) {
        val bundle = Bundle()
        bundle.putString("post_id", post.pk.toString())
        findNavController().navigate(
            R.id.action_raftChannelFragment_to_isolatedViewFragment,
            bundle
        )
    }

    fun navigateToPostFragment(postId: String) {
        val bundle = Bundle()
        bundle.putString("post_id", postId)
        findNavController().navigate(
            R.id.action_raftChannelFragment_to_isolatedViewFragment,
            bundle
        )
    }

    /**
     * raft_feature defaults to -1 and notification_type is stored even when null; "post" is added
     * only when a post is given.
     */
    fun navigateToRaftFrontPageFragment(
        raftPk: Int,
        raftFeatureDefault: Int = -1,
        showPosts: Boolean = false,
        showEvents: Boolean = false,
        notificationType: NotificationMatcher.Type? = null,
        post: Post? = null
    ) {
        val bundle = Bundle()
        bundle.putInt("raft_pk", raftPk)
        bundle.putInt("raft_feature", raftFeatureDefault)
        bundle.putBoolean("show_posts", showPosts)
        bundle.putBoolean("show_events", showEvents)
        bundle.putSerializable("notification_type", notificationType)
        post?.let {
            bundle.putSerializable("post", post)
        }
        findNavController().navigate(
            R.id.action_raftChannelFragment_to_raftFrontPageFragment,
            bundle
        )
    }

    fun navigateToPostFragment(
        postId: String,
        showCheckIn: Boolean,
        autoCheckIn: Boolean,
        autoCheckOut: Boolean,
        fromNav: Boolean,
        taskId: String? = null,
        itemId: String? = null
    ) {
        val bundle = Bundle()
        bundle.putString("post_id", postId)
        bundle.putBoolean("show_check_in", showCheckIn)
        bundle.putBoolean("auto_check_in", autoCheckIn)
        bundle.putBoolean("auto_check_out", autoCheckOut)
        // itemId wins over taskId. For example, taskId "7" with itemId null gives item_id "7" and
        // to_list_item true; with both null, item_id is null and to_list_item is false.
        bundle.putString("item_id", itemId ?: taskId)
        bundle.putBoolean("to_list_item", taskId != null || itemId != null)
        findNavController().navigate(
            R.id.action_raftChannelFragment_to_isolatedViewFragment,
            bundle
        )
    }

    fun navigateToPostFragment(post: Post, addComment: Boolean) {
        val bundle = Bundle()
        bundle.putString("post_id", post.pk.toString())
        bundle.putBoolean("add_comment", addComment)
        findNavController().navigate(
            R.id.action_raftChannelFragment_to_isolatedViewFragment,
            bundle
        )
    }

    fun navigateToCommentsFragment(event: CommentPostClicked) {
        val bundle = Bundle()
        bundle.putSerializable("post", event.post)
        bundle.putBoolean("add_comment", event.addComment)
        findNavController().navigate(
            R.id.action_raftChannelFragment_to_commentsFragment,
            bundle
        )
    }

    fun navigateToProfileFragment(event: ProfileClicked) {
        // The event pk is compared with the own profile pk as a String; a match opens the own
        // profile screen with an empty bundle.
        if (event.pk == sharedPreferences.ownProfile.pk.toString()) {
            val bundle = Bundle()
            findNavController().navigate(
                R.id.action_raftChannelFragment_to_myProfileFragment,
                bundle
            )
        } else {
            val bundle = Bundle()
            // user_pk is stored as an Int. home_community_pk is added only when the own profile
            // has an active community.
            bundle.putInt("user_pk", event.pk.toInt())
            sharedPreferences.ownProfile.activeCommunity?.let {
                bundle.putInt("home_community_pk", it.pk)
            }
            findNavController().navigate(
                R.id.action_raftChannelFragment_to_userProfileFragment,
                bundle
            )
        }
    }

    fun navigateToEventsMapFragment() {
        val bundle = Bundle()
        findNavController().navigate(
            R.id.action_raftChannelFragment_to_eventsMapFragment,
            bundle
        )
    }

    fun navigateToChatFragment() {
        // The chat is always page 0, the first and only page this class adds.
        binding.viewPager.setCurrentItem(0)
    }

    fun navigateToCreateEvent(){
        // These five chat actions forward to the chat page with a null argument, so each needs
        // groupChatFragment to have been created.
        groupChatFragment.onCreateChatEvent(null)
    }

    fun navigateToCreatePoll(){
        groupChatFragment.onCreateChatPoll(null)
    }

    fun navigateToSelectMedia(){
        groupChatFragment.onAddMediaFromGallery(null)
    }

    fun navigateToTakePhoto(){
        groupChatFragment.onSelectTakePhoto(null)
    }

    fun navigateToCreateGif(){
        groupChatFragment.onSelectChooseGif(null)
    }
    fun navigateToCreateAttachment(){
        groupChatFragment.onAddAttachment(null)
    }

    fun navigateToChannelPollsFragment() {
        // Tracks the archive opening before navigating, using the loaded room.
        trackOnChatGroupArchiveOpened(viewModel.room)
        val bundle = Bundle()
        bundle.putSerializable("room", viewModel.room)
        findNavController().navigate(
            R.id.action_raftChannelFragment_to_chatRoomPollsFragment,
            bundle
        )
    }

    private fun trackOnChatGroupArchiveOpened(room: Room) {
        Analytics.with(requireContext()).track(TrackChannels.onChatGroupArchiveOpened(profile, room))
    }


    /**
     * Muting asks for a duration first, while unmuting takes effect at once.
     */
    private fun onMuteDMConversation() {
        showMuteBottomSheet()
    }

    private fun onUnMuteDMConversation() {
        // Two analytics events, one for the notification and one for the channel, are sent before
        // the view model unmutes.
        Analytics.with(requireContext()).track(TrackNotification.onUnMuteDM(sharedPreferences.ownProfile))
        Analytics.with(requireContext()).track(TrackChannels.onChatGroupMuteUpdated(profile, null, "UNMUTE_DM"))
        viewModel.unMuteDmConversation()
    }

    private fun showMuteBottomSheet() {
        val user = viewModel.userProfile
        // The title uses the first name from the loaded profile, which may be null if the profile
        // is missing.
        val title = getString(R.string.mute_name_dots, user?.firstName)
        // The first Int the sheet passes is ignored; only the mute-until string is wrapped in
        // MuteAllNotificationsData and sent to the view model.
        val callback = { _: Int, muteUntil: String ->
            Analytics.with(requireContext()).track(TrackNotification.onMuteDM(sharedPreferences.ownProfile))
            Analytics.with(requireContext()).track(TrackChannels.onChatGroupMuteUpdated(profile, null, "MUTE_DM"))
            viewModel.muteDmConversation(
                MuteAllNotificationsData(muteUntil)
            )
        }
        val muteBottomSheet =
            MuteNotificationsBottomSheetFragment(title, callback)
        muteBottomSheet.show(
            (context as AppCompatActivity).supportFragmentManager,
            muteBottomSheet.tag
        )
    }

    private fun onReportUser() {
        val intent = Intent(requireContext(), ReportActivity::class.java)
        intent.putExtra("report_type", "user")
        // On a null profile the safe call gives null, and toString turns it into the text "null";
        // the options sheet that leads here needs a profile, though.
        intent.putExtra("content_id", viewModel.userProfile?.pk.toString())
        intent.putExtra("profile", viewModel.userProfile as Serializable)
        reportUserResult.launch(intent)
    }

    /**
     * Registered as a property initializer, so the launcher exists before the fragment is created,
     * as the Activity Result API requires.
     */
    private val reportUserResult: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        ActivityResults.checkResult(it) { success, _ ->
            if (success) {
                ViewUtils.makeAlertDialog(
                    requireContext(),
                    title = R.string.thank_you,
                    message = R.string.report_success_message,
                    positiveButton = R.string.ok,
                    onPositiveClick = { dialog, _ ->
                        dialog.dismiss()
                    }
                ).show()
            }
        }
    }

    private fun onBlockUser() {
        // The block request is sent only after the user confirms; Cancel just closes the dialog.
        ViewUtils.makeAlertDialog(
            requireContext(),
            title = viewModel.userProfile?.name,
            message = R.string.block_text,
            positiveButton = R.string.block,
            onPositiveClick = { dialog, _ ->
                dialog.dismiss()
                viewModel.blockUser()
            },
            negativeButton = R.string.cancel,
            onNegativeClick = { dialog, _ ->
                dialog.dismiss()
            }
        ).show()
    }

    private fun onBlockUserSuccess() {
        ViewUtils.makeAlertDialog(
            requireContext(),
            title = R.string.app_name,
            message = R.string.blocked_user_profile,
            positiveButton = android.R.string.ok,
            onPositiveClick = { _, _ ->
                findNavController().navigateUp()
            }
        ).apply {
            // The dialog cannot be cancelled, so the only way out is OK, which leaves this screen
            // with navigateUp.
            setCancelable(false)
            show()
        }

        // Resets the shared state so the success dialog does not appear again while this state is
        // kept.
        viewModel.setIdle()
    }

    private fun onHideConversation() {
        // The buttons are swapped: the positive button cancels and the negative button hides, so
        // hideConversation runs only from the negative button.
        ViewUtils.makeAlertDialog(
            context = requireContext(),
            title = R.string.hide_conversation,
            message = R.string.hide_conversation_message,
            positiveButton = R.string.cancel,
            onPositiveClick = { dialog, _ -> dialog.dismiss() },
            negativeButton = R.string.hide,
            onNegativeClick = { dialog, _ ->
                dialog.dismiss()
                viewModel.hideConversation()
            }
        ).show()
    }

    private fun onHideConversationSuccess() {
        // Called without a room, so the unjoined event carries a null room.
        trackOnChatGroupUnjoined()
        ViewUtils.makeAlertDialog(
            requireContext(),
            title = com.dorralia.raftr.R.string.conversation_cleared,
            message = com.dorralia.raftr.R.string.conversation_hidden_message,
            positiveButton = android.R.string.ok,
            onPositiveClick = { _, _ ->
                findNavController().navigateUp()
            }
        ).apply {
            setCancelable(false)
            show()
        }

        viewModel.setIdle()
    }

    private fun trackOnChatGroupUnjoined(room: Room? = null) {
        Analytics.with(requireContext()).track(TrackChannels.onChatGroupUnJoined(profile, room))
    }

    /**
     * Opens another instance of this fragment. Its arguments set the mode through isRoom and omit
     * raft_name, so the new header hides the raft name.
     */
    fun navigateToGroupChatFragment(
        roomPk: Int,
        roomName: String,
        isRoom: Boolean
    ) {
        val bundle = Bundle()
        bundle.putInt("room_pk", roomPk)
        bundle.putString("room_name", roomName)
        bundle.putBoolean("room", isRoom)
        findNavController().navigate(
            R.id.action_raftChannelFragment_to_raftChannelFragment,
            bundle
        )
    }

    /** Loads the channel again, as after an event card of it changed. */
    fun fetchPosts() {
        viewModel.refreshChannel()
    }

    /** Asks again for the tooltips the notifications tutorial left unviewed. */
    fun updateNotificationsTutorial() {
        // updateNotificationsTutorial and updateChannelSettingsTutorial make the same
        // fetchTooltips call with the host activity's profile.
        viewModel.fetchTooltips((activity as MainActivity).profile)
    }

    /** Asks again for the chat settings tooltip the channel settings tutorial left unviewed. */
    fun updateChannelSettingsTutorial() {
        viewModel.fetchTooltips((activity as MainActivity).profile)
    }
}
