/*
 * Shows the info screen for one chat room: its details, notification settings, and previews of
 * recent media, the last poll, the last event, recent files and bookmarks, with actions to share,
 * mute or leave. onViewCreated reads the Room from the arguments into the activity-shared view
 * model. It fires one request per section, or hides sections whose count is zero, and wires the
 * views in setupUi. Results come back as RaftChannelState and RaftChannelInfoState values on two
 * flows, and the two handle methods dispatch them to per-section renderers. Notification settings
 * take one of two paths: rooms with a raft get a list of preferences, and other rooms get the
 * radio-style panel built by setupPMGPreferences, whose clicks go to the view model and come back
 * as OnEditPreferenceSuccess to be redrawn.
 */
package com.dorralia.raftr.channel.ui

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.dorralia.raftr.R
import com.dorralia.raftr.activities.MessageDetail
import com.dorralia.raftr.analytics.Analytics
import com.dorralia.raftr.analytics.channels.TrackChannels
import com.dorralia.raftr.analytics.notification.TrackNotification
import com.dorralia.raftr.analytics.nudges.TrackNudge
import com.dorralia.raftr.api.entities.Attachment
import com.dorralia.raftr.api.entities.NotificationsPreference
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.api.entities.ShortUrlResult
import com.dorralia.raftr.api.entities.Tooltip
import com.dorralia.raftr.api.entities.TooltipData
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.base.LoadingState
import com.dorralia.raftr.common.extensions.getSerializableCompat
import com.dorralia.raftr.common.extensions.popBackStack
import com.dorralia.raftr.databinding.FragmentRaftChannelInfoBinding
import com.dorralia.raftr.editnotificationsetting.BundleNotificationsBottomSheetFragment
import com.dorralia.raftr.editnotificationsetting.MuteNotificationsBottomSheetFragment
import com.dorralia.raftr.editnotificationsetting.NotificationPreferenceAdapter
import com.dorralia.raftr.main.ui.MainActivity
import com.dorralia.raftr.preview.setEventInfo
import com.dorralia.raftr.utils.ChatUtils
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.DataUtils
import com.dorralia.raftr.utils.SearchType
import com.dorralia.raftr.utils.ThemeUtils
import com.dorralia.raftr.utils.TimeUtils
import com.dorralia.raftr.utils.ViewUtils
import com.dorralia.raftr.utils.isMuted
import com.dorralia.raftr.utils.notificationsDefaultStatus
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

/**
 * Fragment that only renders state and forwards user actions. All loading, muting and preference
 * changes go through viewModel, and the answers come back through the state flows collected in
 * onViewCreated.
 */
class RaftChannelInfoFragment : BaseFragment() {
    /**
     * Assigned in onCreateView; reading it before then throws
     * UninitializedPropertyAccessException, so every view access must happen from onViewCreated
     * onward.
     */
    private lateinit var binding: FragmentRaftChannelInfoBinding
    /**
     * Koin's sharedViewModel scopes the instance to the host activity, so viewModel.room and its
     * state flows are shared with the other fragments of that activity rather than owned by this
     * screen.
     */
    override val viewModel: RaftChannelViewModel by sharedViewModel()

    /**
     * Adapter for the channel's own preference list, used only for raft rooms; tapping an item
     * opens the edit screen for that preference through onPreferenceClicked.
     */
    private val preferencesAdapter = NotificationPreferenceAdapter(showCheck = true) {
        onPreferenceClicked(it)
    }
    /**
     * Adapter for the raft-level preferences, filled by onRaftPreferencesReceived; its navigation
     * click opens the raft edit screen with the tapped preference.
     */
    private val raftPreferencesAdapter = NotificationPreferenceAdapter(
        onNavigationClick = { onRaftNotificationsSettingsClicked(it) },
    )
    /**
     * Created once with the fragment and attached to mediaList in setupUi; onRecentMediaReceived
     * replaces its contents.
     */
    private val recentMediaAdapter = ChatRoomRecentMediaAdapter()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // Inflated with attachToParent false because the fragment framework adds the returned root
        // to the container itself.
        binding = FragmentRaftChannelInfoBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // launchWhenStarted waits until the view lifecycle reaches STARTED, which is after this
        // method returns. By then viewModel.room below has been assigned, so the handlers can read
        // it, and collection pauses while the view is stopped.
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            viewModel.raftChannelStatesAsFlow.collect { handleRaftChannelState(it) }
        }
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            viewModel.raftChannelInfoStatesAsFlow.collect { handleRaftChannelInfoState(it) }
        }

        // The "room" argument is required: requireArguments throws if there are no arguments, and
        // the cast expects a Room stored under that key.
        viewModel.room = requireArguments().getSerializableCompat(
            "room",
            Room::class.java
        ) as Room
        observeLoadingState()

        // Channel preferences are always requested; raft preferences are requested only when the
        // room belongs to a raft, which is also the test isRaftChannel uses later.
        viewModel.getChannelPreferences(viewModel.room.pk.toString())
        viewModel.room.raft?.let { viewModel.getRaftPreferences(it.pk.toString()) }
        // Each section is fetched only when its count on the Room is positive; otherwise it is
        // hidden at once and no result is expected. For example, mediaCount 0 hides mediaSection
        // without a request, while mediaCount 3 leads to OnRecentMediaReceived.
        if (viewModel.room.mediaCount > 0) viewModel.getRecentChatRoomMedia() else hideMediaSection()
        if (viewModel.room.pollCount > 0) viewModel.getLastChatRoomPoll() else hidePollsSection()
        if (viewModel.room.eventCount > 0) viewModel.getLastChatRoomEvent() else hideEventsSection()
        if (viewModel.room.attachmentsCount > 0) viewModel.getRecentChatRoomFiles() else hideFilesSection()
        viewModel.checkForBookmarks()
        viewModel.fetchTooltips(profile)
        // setupUi runs last so the room assigned above is available for setChannelInformation and
        // the share-button visibility check.
        setupUi()
    }

    /**
     * Uses GONE rather than INVISIBLE so the hidden section takes no space and the sections below
     * move up; the three sections that follow use the same rule.
     */
    private fun hideMediaSection() {
        binding.mediaSection.visibility = View.GONE
    }

    private fun hidePollsSection() {
        binding.pollsSection.visibility = View.GONE
    }

    private fun hideEventsSection() {
        binding.eventsSection.visibility = View.GONE
    }

    private fun hideFilesSection() {
        binding.filesSection.visibility = View.GONE
    }

    /**
     * Passes both the room and the tapped preference as serializable arguments to the chat
     * notification edit screen.
     */
    private fun onPreferenceClicked(notificationsPreference: NotificationsPreference) {
        val arguments = Bundle()
        arguments.putSerializable("room", viewModel.room)
        arguments.putSerializable(
            "notification_preference",
            notificationsPreference
        )
        findNavController().navigate(
            R.id.action_raftChannelInfoFragment_to_editChatNotificationSetting,
            arguments
        )
    }

    override fun onCreateViewEvent(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = TODO("Not yet implemented")

    override fun setPresenterInstance(): BaseFragmentPresenter = TODO("Not yet implemented")

    /**
     * Dispatches info-screen results; the when covers each case listed here, and each branch hands
     * the payload to one renderer.
     */
    fun handleRaftChannelInfoState(state: RaftChannelInfoState) {
        when (state) {
            is RaftChannelInfoState.OnLeaveChannelSuccess -> onLeaveSuccess()
            is RaftChannelInfoState.OnRecentMediaReceived -> onRecentMediaReceived(state.media)
            is RaftChannelInfoState.OnLastPollReceived -> onLastPollReceived(state.poll)
            is RaftChannelInfoState.OnLastEventReceived -> onLastEventReceived(state.event)
            is RaftChannelInfoState.OnRecentFilesReceived -> onRecentFilesReceived(state.files)
            is RaftChannelInfoState.OnBookmarksCheckReceived -> onBookmarksCheckReceived(state.hasBookmarks)
            is RaftChannelInfoState.OnChatSettingsTooltipReceived -> onChatSettingsTooltipReceived(state.tooltip)
            is RaftChannelInfoState.OnUpdatedProfile -> onProfileUpdated(state.profile)
        }
    }

    /**
     * Dispatches channel-level results. Mute and unmute both lead to onMuteUpdated, which
     * refetches the channel, and a successful preference edit redraws the panel with the returned
     * preference.
     */
    fun handleRaftChannelState(state: RaftChannelState) {
        when (state) {
            is RaftChannelState.OnShareShortUrlSuccess -> onShortUrlSuccess(state.url)
            is RaftChannelState.OnChannelSuccess -> setChannelInformation(binding, state.channel)
            is RaftChannelState.OnMuteSuccess -> onMuteUpdated()
            is RaftChannelState.OnUnMuteSuccess -> onMuteUpdated()
            is RaftChannelState.OnPreferencesReceived -> onPreferencesReceived(state.preferences)
            is RaftChannelState.OnRaftPreferencesReceived -> onRaftPreferencesReceived(state.preferences)
            is RaftChannelState.OnEditPreferenceSuccess -> setupPMGPreferences(state.preference)
        }
    }

    /**
     * Stores the updated profile in sharedPreferences.ownProfile, which trackTutorialDismissed,
     * onShareClicked and the analytics calls that pass ownProfile read later.
     */
    private fun onProfileUpdated(profile: Profile) {
        sharedPreferences.ownProfile = profile
    }

    /**
     * Shows the chat-settings nudge with the tooltip title. It stays visible until "got it" calls
     * onChatSettingsTooltipsDismissed.
     */
    private fun onChatSettingsTooltipReceived(tooltip: Tooltip) {
        with(binding.notificationPreferences) {
            chatSettingsMessage.text = tooltip.title
            chatSettingsCard.isVisible = true
        }
    }

    /**
     * Records the dismissal, marks the CHAT_NUDGE tooltip as read through the view model, and
     * hides the card locally without waiting for a reply.
     */
    private fun onChatSettingsTooltipsDismissed() {
        trackTutorialDismissed("CHANNEL_NOTIFICATIONS_NUDGE")
        viewModel.markTooltipAsRead(TooltipData.CHAT_NUDGE.pk)
        binding.notificationPreferences.chatSettingsCard.isVisible = false
    }

    private fun trackTutorialDismissed(tutorial: String) {
        val analytics = Analytics.with(requireContext())
        analytics.track(
            TrackNudge.onTutorialDismissed(
                profile = sharedPreferences.ownProfile, tutorial = tutorial
            )
        )
    }

    /**
     * Shows the bookmarks row only when the check reports at least one bookmark; false hides it
     * with GONE.
     */
    private fun onBookmarksCheckReceived(hasBookmarks: Boolean) {
        binding.bookmarksSection.visibility = if (hasBookmarks) View.VISIBLE else View.GONE
    }

    /**
     * Flattens every message's images and video into one mixed List<Any> for the adapter. A
     * message with 3 images and a video adds 4 items, and one with null images and a video adds 1.
     */
    private fun onRecentMediaReceived(media: List<MessageDetail>) {
        binding.mediaSection.visibility = View.VISIBLE
        val mediaList = arrayListOf<Any>()
        media.forEach { messageDetail ->
            messageDetail.images?.let { images -> mediaList.addAll(images) }
            messageDetail.video?.let { video -> mediaList.add(video) }
        }
        recentMediaAdapter.updateList(mediaList, true)
        viewModel.setIdle()
    }

    /**
     * Makes the poll section visible, fills the card with the poll message, then calls setIdle.
     */
    private fun onLastPollReceived(poll: MessageDetail) {
        binding.pollsSection.visibility = View.VISIBLE
        setPollCard(poll)
        viewModel.setIdle()
    }

    /**
     * Clears the card's background, then fills it through the two-argument setPollCard and adds
     * the message timestamp.
     */
    private fun setPollCard(chatMessage: MessageDetail) {
        binding.pollCard.root.background = null
        setPollCard(binding.pollCard, chatMessage)
        binding.pollCard.showTimeStamp(chatMessage)
    }

    /**
     * The events section becomes visible only when the message carries a post; without one it
     * stays as it was, but setIdle still runs.
     */
    private fun onLastEventReceived(event: MessageDetail) {
        val post = event.post
        if (post != null) {
            binding.eventsSection.visibility = View.VISIBLE
            setEventInfo(binding.eventCard, post, profile)
        }
        viewModel.setIdle()
    }

    /**
     * Shows the first file always and the second only when the list has more than one. With 3
     * files, the first two are shown and the third is not.
     */
    private fun onRecentFilesReceived(files: List<Attachment>) {
        binding.filesSection.visibility = View.VISIBLE

        val firstFile = files.first()
        val secondFile = if (files.size > 1) files[1] else null
        setFile(binding.firstFile, firstFile)
        secondFile?.let {
            binding.secondFile.root.visibility = View.VISIBLE
            setFile(binding.secondFile, it)
        } ?: run {
            binding.secondFile.root.visibility = View.GONE
        }

        viewModel.setIdle()
    }

    /**
     * Rooms with a raft show the list of preferences, or hide the block when the list is empty.
     * Other rooms show the single-preference panel built from the first element of the list.
     */
    private fun onPreferencesReceived(preferences: List<NotificationsPreference>) {
        val raftChannel = isRaftChannel()
        if (raftChannel) {
            binding.pmgPreferences.root.visibility = View.GONE
            if (preferences.isEmpty()) binding.notificationPreferences.root.visibility = View.GONE
            else {
                binding.notificationPreferences.root.visibility = View.VISIBLE
                preferencesAdapter.updateList(preferences, true)
            }
        } else {
            binding.notificationPreferences.root.visibility = View.GONE
            binding.pmgPreferences.root.visibility = View.VISIBLE
            setupPMGPreferences(preferences.first())
        }
        viewModel.setIdle()
    }

    /**
     * Shows the raft preference list only when it has entries; an empty list hides it. Either way
     * setIdle is called.
     */
    private fun onRaftPreferencesReceived(preferences: List<NotificationsPreference>) {
        if (preferences.isNotEmpty()) {
            binding.notificationPreferences.raftPreferencesList.visibility = View.VISIBLE
            raftPreferencesAdapter.updateList(preferences, true)
        } else {
            binding.notificationPreferences.raftPreferencesList.visibility = View.GONE
        }
        viewModel.setIdle()
    }

    /**
     * Builds the radio-style panel from one preference, and also runs again from
     * OnEditPreferenceSuccess with the updated preference. Each option id shows its container and
     * label, and the id equal to notificationPreference.value selects its state. The click
     * listeners are set again on each run, so they always capture the latest preference.
     */
    private fun setupPMGPreferences(notificationPreference: NotificationsPreference) {
        binding.pmgPreferences.optionsTitle.visibility = View.VISIBLE
        binding.pmgPreferences.muteAllNotificationsLabel.text =
            getString(R.string.mute_notifications)
        notificationPreference.options?.forEach {
            // Each option list holds consecutive (id, label) pairs; ids come in as Double
            val iterator = it.iterator()
            while (iterator.hasNext()) {
                val index = (iterator.next() as Double).toInt()
                val optionName = iterator.next() as String
                when (index) {
                    7 -> {
                        binding.pmgPreferences.allContainer.visibility = View.VISIBLE
                        binding.pmgPreferences.allLabel.text = optionName
                        if (notificationPreference.value == index) setAllNotifications()
                    }
                    2 -> {
                        binding.pmgPreferences.mentionsContainer.visibility = View.VISIBLE
                        binding.pmgPreferences.mentionsLabel.text = optionName
                        if (notificationPreference.value == index) setMentionNotifications()
                    }
                    // Ids 3 to 6 all share the single bundle row. That row has no label from the
                    // list; setBundleValue writes its text for the selected id instead.
                    3, 4, 5, 6 -> {
                        binding.pmgPreferences.bundleContainer.visibility = View.VISIBLE
                        if (notificationPreference.value == index) setBundleNotifications(index)
                    }
                    1 -> {
                        binding.pmgPreferences.noneContainer.visibility = View.VISIBLE
                        binding.pmgPreferences.noneLabel.text = optionName
                        if (notificationPreference.value == index) setNoneNotifications(
                            notificationPreference
                        )
                    }
                }
            }
        }
        // The choice for every message asks for confirmation first; mentions applies id 2 at once,
        // and bundle opens the option sheet.
        binding.pmgPreferences.allContainer.setOnClickListener {
            showAllNotificationsAlert(notificationPreference)
        }
        binding.pmgPreferences.mentionsContainer.setOnClickListener {
            viewModel.setNotificationsPreference(
                notificationPreference.pk,
                2
            )
        }
        binding.pmgPreferences.bundleContainer.setOnClickListener {
            showBundleOptionsDialog(notificationPreference)
        }
        binding.pmgPreferences.noneContainer.setOnClickListener {
            viewModel.muteNotifications(notificationPreference.pk, "")
        }
        // A checked switch means the room is muted, so a tap restores the room's
        // notificationsDefaultStatus. An unchecked switch opens the mute-duration sheet instead.
        binding.pmgPreferences.muteAllNotificationsContainer.setOnClickListener {
            if (binding.pmgPreferences.muteAllNotifications.isChecked)
                viewModel.setNotificationsPreference(
                    notificationPreference.pk,
                    viewModel.room.notificationsDefaultStatus
                )
            else showMuteNotificationsDialog(notificationPreference)
        }
        viewModel.setIdle()
    }

    /**
     * The sheet's callback records two analytics events, then asks the view model to mute the
     * preference until the chosen onMuteUntil value.
     */
    private fun showMuteNotificationsDialog(notificationPreference: NotificationsPreference) {
        val bottomSheetFragment = MuteNotificationsBottomSheetFragment(
            muteCallback = { _, onMuteUntil ->
                val analytics = Analytics.with(requireContext())
                analytics.track(
                    TrackNotification.onMuteChatRoom(
                        profile = sharedPreferences.ownProfile,
                        notificationPreference = notificationPreference,
                        room = viewModel.room
                    )
                )
                Analytics.with(requireContext()).track(
                    TrackChannels.onChatGroupMuteUpdated(
                        profile = profile,
                        room = viewModel.room,
                        notificationSetting = "MUTE_CHANNEL",
                    )
                )
                viewModel.muteNotifications(notificationPreference.pk, onMuteUntil)
            }
        )
        // The cast needs the fragment's context to be an AppCompatActivity so the sheet can use
        // its supportFragmentManager.
        bottomSheetFragment.show(
            (context as AppCompatActivity).supportFragmentManager,
            bottomSheetFragment.tag
        )
    }

    /**
     * The bundle sheet lists notificationPreference.bundleOptions. A choice does not apply at
     * once; it opens a confirmation alert with the chosen option id.
     */
    private fun showBundleOptionsDialog(notificationPreference: NotificationsPreference) {
        val bottomSheetFragment = BundleNotificationsBottomSheetFragment(
            options = notificationPreference.bundleOptions,
            bundleClickCallback = { optionId, _ ->
                showBundledNotificationsAlert(notificationPreference, optionId)
            }
        )
        bottomSheetFragment.show(
            (context as AppCompatActivity).supportFragmentManager,
            bottomSheetFragment.tag
        )
    }

    /**
     * Confirming sets the preference to id 7, the same id that setupPMGPreferences maps to the
     * "all" row; cancel only closes the dialog.
     */
    private fun showAllNotificationsAlert(
        notificationPreference: NotificationsPreference
    ) {
        ViewUtils.makeAlertDialog(
            requireContext(),
            R.string.notifications_for_every_message,
            R.string.choosing_notifications_for_every_message,
            R.string.yes_im_sure,
            { dialog, _ ->
                dialog.dismiss()
                viewModel.setNotificationsPreference(
                    notificationPreference.pk,
                    7
                )
            },
            R.string.cancel,
            { dialog, _ -> dialog.dismiss() },
        ).show()
    }

    /**
     * Confirming sends the option id chosen in the bundle sheet unchanged as the new preference
     * value.
     */
    private fun showBundledNotificationsAlert(
        notificationPreference: NotificationsPreference,
        optionId: Int,
    ) {
        ViewUtils.makeAlertDialog(
            requireContext(),
            R.string.bundle_notifications,
            R.string.choosing_bundle_notifications,
            R.string.yes_im_sure,
            { dialog, _ ->
                dialog.dismiss()
                viewModel.setNotificationsPreference(notificationPreference.pk, optionId)
            },
            R.string.cancel,
            { dialog, _ -> dialog.dismiss() },
        ).show()
    }

    /**
     * setAllNotifications, setMentionNotifications and setBundleNotifications each clear the mute
     * look first, then check exactly one radio button, uncheck the mute switch and show the
     * options.
     */
    private fun setAllNotifications() {
        setUnMutedStatus()
        binding.pmgPreferences.apply {
            allRadioButton.isChecked = true
            mentionsRadioButton.isChecked = false
            bundleRadioButton.isChecked = false
            noneRadioButton.isChecked = false
            bundleValue.visibility = View.GONE
            bundleValueLabel.visibility = View.GONE

            muteAllNotifications.isChecked = false
            notificationOptions.visibility = View.VISIBLE
        }
    }

    private fun setMentionNotifications() {
        setUnMutedStatus()
        binding.pmgPreferences.apply {
            allRadioButton.isChecked = false
            mentionsRadioButton.isChecked = true
            bundleRadioButton.isChecked = false
            noneRadioButton.isChecked = false
            bundleValue.visibility = View.GONE
            bundleValueLabel.visibility = View.GONE

            muteAllNotifications.isChecked = false
            notificationOptions.visibility = View.VISIBLE
        }
    }

    /**
     * Same as the other unmuted states, but it also shows the bundle value views and writes their
     * text from bundleId.
     */
    private fun setBundleNotifications(bundleId: Int) {
        setUnMutedStatus()
        binding.pmgPreferences.apply {
            allRadioButton.isChecked = false
            mentionsRadioButton.isChecked = false
            bundleRadioButton.isChecked = true
            noneRadioButton.isChecked = false
            bundleValue.visibility = View.VISIBLE
            bundleValueLabel.visibility = View.VISIBLE

            muteAllNotifications.isChecked = false
            notificationOptions.visibility = View.VISIBLE
        }
        setBundleValue(bundleId)
    }

    /**
     * Muted state: unchecks the other choices, checks the mute switch, hides the options, then
     * draws the muted icon and description.
     */
    private fun setNoneNotifications(notificationPreference: NotificationsPreference) {
        binding.pmgPreferences.apply {
            allRadioButton.isChecked = false
            mentionsRadioButton.isChecked = false
            bundleRadioButton.isChecked = false
            bundleValue.visibility = View.GONE
            bundleValueLabel.visibility = View.GONE

            muteAllNotifications.isChecked = true
            notificationOptions.visibility = View.GONE
        }
        setMutedStatus(notificationPreference)
    }

    /**
     * Switches the label to the muted text, shows when the mute ends, and swaps the icon to the
     * solid mute drawable tinted white over the background colour.
     */
    private fun setMutedStatus(notificationPreference: NotificationsPreference) {
        binding.pmgPreferences.apply {
            muteAllNotificationsLabel.text = getString(R.string.muted_notifications)
            mutedDescription.text = getMutedDescription(notificationPreference)
            mutedDescription.visibility = View.VISIBLE

            muteAllNotificationsImage.backgroundTintList = ColorStateList.valueOf(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.background
                )
            )
            muteAllNotificationsImage.setImageResource(R.drawable.ic_mute_off_solid)
            muteAllNotificationsImage.setColorFilter(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.white,
                ), PorterDuff.Mode.SRC_IN
            )
        }
    }

    /**
     * Undoes setMutedStatus: restores the label, hides the description, resets the grey tint and
     * outline icon, and clears the white filter.
     */
    private fun setUnMutedStatus() {
        binding.pmgPreferences.apply {
            muteAllNotificationsLabel.text = getString(R.string.mute_notifications)
            mutedDescription.visibility = View.GONE
            muteAllNotificationsImage.backgroundTintList = ColorStateList.valueOf(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.background_grey
                )
            )
            muteAllNotificationsImage.setImageResource(R.drawable.ic_mute_on_outline)
            muteAllNotificationsImage.clearColorFilter()
        }
    }

    /**
     * A gap of 365 days or more between mutedUntil and lastUpdateTimestamp, as
     * TimeUtils.diffInDays counts it, reads as muted forever. A mute set 7 days after the last
     * update gives 7, so the parsed mutedUntil date is shown instead.
     */
    private fun getMutedDescription(notificationPreference: NotificationsPreference): String {
        val daysDifference = TimeUtils.diffInDays(
            TimeUtils.getDateObject(notificationPreference.mutedUntil),
            TimeUtils.getDateObject(notificationPreference.lastUpdateTimestamp)
        )
        return if (daysDifference >= 365) getString(R.string.muted_forever)
        else getString(
            R.string.muted_until_date,
            TimeUtils.getMutedUntilParsed(
                context,
                notificationPreference.mutedUntil
            )
        )
    }

    /**
     * Maps the bundle ids to the number passed to bundle_per_hour_format: 3 gives 25, 4 gives 50,
     * 5 gives 100 and 6 gives 150. Any other id leaves the text unchanged.
     */
    private fun setBundleValue(optionId: Int) {
        when (optionId) {
            3 -> binding.pmgPreferences.bundleValue.text =
                getString(R.string.bundle_per_hour_format, 25)
            4 -> binding.pmgPreferences.bundleValue.text =
                getString(R.string.bundle_per_hour_format, 50)
            5 -> binding.pmgPreferences.bundleValue.text =
                getString(R.string.bundle_per_hour_format, 100)
            6 -> binding.pmgPreferences.bundleValue.text =
                getString(R.string.bundle_per_hour_format, 150)
        }
    }

    /**
     * True when the room has a raft; it chooses between the preference list and the radio-style
     * panel.
     */
    private fun isRaftChannel() = viewModel.room.raft != null

    /**
     * Runs after OnLeaveChannelSuccess; it navigates back with the project's popBackStack(2)
     * extension and then calls setIdle.
     */
    private fun onLeaveSuccess() {
        findNavController().popBackStack(2)
        viewModel.setIdle()
    }

    /**
     * Mute and unmute both refetch the channel. The reply comes back as OnChannelSuccess and
     * setChannelInformation redraws the header with the new mute state.
     */
    private fun onMuteUpdated() {
        viewModel.getChannel(viewModel.room.pk.toInt())
    }

    /**
     * Builds a plain-text share message from the community's display name, or its name when the
     * display name is null, plus the user's name, the room name and the short URL, then lets the
     * user pick an app through the system chooser.
     */
    private fun onShortUrlSuccess(url: ShortUrlResult) {
        val sendIntent: Intent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(
                Intent.EXTRA_TEXT, getString(
                    R.string.check_this_channel_share,
                    profile.activeCommunity.displayName
                        ?: profile.activeCommunity.name,
                    profile.name,
                    ChatUtils.getChatRoomName(viewModel.room),
                    url.absoluteUrl,
                )
            )
            type = "text/plain"
        }

        val shareIntent = Intent.createChooser(sendIntent, getString(R.string.share_to))
        startActivity(shareIntent)
    }

    /**
     * Draws the room from viewModel.room, attaches the three adapters and sets every click
     * listener. It is called once from onViewCreated.
     */
    private fun setupUi() {
        setChannelInformation(binding, viewModel.room)
        binding.mediaList.adapter = recentMediaAdapter
        // The settings icon is tinted with ColorHelper.backgroundColor before being set on
        // channelNotificationsIcon.
        AppCompatResources.getDrawable(requireContext(), R.drawable.ic_settings_solid)
            .apply {
                ThemeUtils.tintResource(this, ColorHelper.backgroundColor)
                binding.channelNotificationsIcon.setImageDrawable(this)
            }
        binding.backButton.setOnClickListener { requireActivity().onBackPressed() }
        binding.shareButton.apply {
            setOnClickListener { onShareClicked() }
            // The share button is shown only when privacyLevel equals 1; any other value hides it.
            visibility =
                if (viewModel.room.privacyLevel == 1)
                    View.VISIBLE else View.GONE
        }
        binding.leaveChannelButton.setOnClickListener { onLeaveClicked() }
        binding.channelInfoMuteContainer.setOnClickListener { onMuteContainerClicked() }
        binding.channelNotificationsContainer.setOnClickListener { onNotificationsSettingsClicked() }
        binding.notificationPreferences.preferencesList.adapter = preferencesAdapter
        binding.notificationPreferences.raftPreferencesList.adapter = raftPreferencesAdapter
        binding.topicContainer.setOnClickListener { onChannelTopicClicked() }
        binding.seeAllMediaButton.setOnClickListener { navigateToChatRoomMedia() }
        // The media list, poll card and event card open the same screens as their "see all"
        // buttons.
        binding.mediaList.setOnClickListener { navigateToChatRoomMedia() }
        binding.seeAllPollsButton.setOnClickListener { navigateToChatRoomPolls() }
        binding.pollCard.root.setOnClickListener { navigateToChatRoomPolls() }
        binding.seeAllEventsButton.setOnClickListener { navigateToChatRoomEvents() }
        binding.eventCard.root.setOnClickListener { navigateToChatRoomEvents() }
        binding.seeAllFilesButton.setOnClickListener { navigateToChatRoomFiles() }
        binding.bookmarksClickArea.setOnClickListener { navigateToChatRoomBookmarks() }
        binding.notificationPreferences.chatSettingsGotIt.setOnClickListener { onChatSettingsTooltipsDismissed() }
    }

    private fun onChannelTopicClicked() {
        navigateToSearchResultsWithChannelTopic(viewModel.room)
    }

    /**
     * Opens search results in RAFT_CHANNEL mode with an empty query and the room's topic as a
     * serializable argument.
     */
    private fun navigateToSearchResultsWithChannelTopic(room: Room) {
        val arguments = Bundle().apply {
            putString("query", "")
            putString("mode", SearchType.RAFT_CHANNEL.toString())
            putSerializable("topic", room.topic)
        }
        findNavController().navigate(
            R.id.action_raftChannelInfoFragment_to_searchResultsFragment,
            arguments
        )
    }

    /**
     * Records that the settings screen was opened from "INFO_CHANNEL" before navigating there
     * without arguments.
     */
    private fun onNotificationsSettingsClicked() {
        val analytics = Analytics.with(requireContext())
        analytics.track(
            TrackNotification.onNotificationSettingsViewed(
                profile = sharedPreferences.ownProfile,
                screen = "INFO_CHANNEL"
            )
        )
        findNavController().navigate(R.id.action_raftChannelInfoFragment_to_notificationsSettingsFragment)
    }

    /**
     * Unlike onPreferenceClicked, this passes the room's raft under "raft" instead of the room
     * itself.
     */
    private fun onRaftNotificationsSettingsClicked(notificationsPreference: NotificationsPreference) {
        val arguments = Bundle()
        arguments.putSerializable("raft", viewModel.room.raft)
        arguments.putSerializable(
            "notification_preference",
            notificationsPreference
        )
        findNavController().navigate(
            R.id.action_raftChannelInfoFragment_to_editRaftNotificationSetting,
            arguments
        )
    }

    /**
     * The five archive navigations below share one shape: record an archive-opened event, pass the
     * room under "room", and navigate to the matching screen.
     */
    private fun navigateToChatRoomMedia() {
        trackOnChatGroupArchiveOpened(viewModel.room)
        val arguments = Bundle()
        arguments.putSerializable("room", viewModel.room)
        findNavController().navigate(
            R.id.action_raftChannelInfoFragment_to_chatRoomMediaFragment,
            arguments
        )
    }

    private fun navigateToChatRoomPolls() {
        trackOnChatGroupArchiveOpened(viewModel.room)
        val arguments = Bundle()
        arguments.putSerializable("room", viewModel.room)
        findNavController().navigate(
            R.id.action_raftChannelInfoFragment_to_chatRoomPollsFragment,
            arguments
        )
    }

    private fun navigateToChatRoomEvents() {
        trackOnChatGroupArchiveOpened(viewModel.room)
        val arguments = Bundle()
        arguments.putSerializable("room", viewModel.room)
        findNavController().navigate(
            R.id.action_raftChannelInfoFragment_to_chatRoomEventsFragment,
            arguments
        )
    }

    private fun navigateToChatRoomFiles() {
        trackOnChatGroupArchiveOpened(viewModel.room)
        val arguments = Bundle()
        arguments.putSerializable("room", viewModel.room)
        findNavController().navigate(
            R.id.action_raftChannelInfoFragment_to_chatRoomFilesFragment,
            arguments
        )
    }

    private fun navigateToChatRoomBookmarks() {
        trackOnChatGroupArchiveOpened(viewModel.room)
        val arguments = Bundle()
        arguments.putSerializable("room", viewModel.room)
        findNavController().navigate(
            R.id.action_raftChannelInfoFragment_to_chatRoomBookmarksFragment,
            arguments
        )
    }

    /**
     * Raft rooms and plain groups get different title and body strings. The confirm button leaves
     * the room, and cancel just closes the dialog.
     */
    private fun onLeaveClicked() {
        val title: Int
        val body: Int
        if (viewModel.room.raft != null) {
            title = R.string.info_leave_dialog_title
            body = R.string.info_leave_dialog_body
        } else {
            title = R.string.leave_group
            body = R.string.info_leave_group_dialog_body
        }
        ViewUtils.makeAlertDialog(
            activity,
            title,
            body,
            R.string.info_leave_dialog_positive,
            { _, _ -> leaveChannel() },
            R.string.cancel,
            { dialog, _ -> dialog.dismiss() }
        ).show()
    }

    /**
     * Records the event before the request, so it is tracked even if leaving then fails; success
     * arrives as OnLeaveChannelSuccess.
     */
    private fun leaveChannel() {
        trackOnChatGroupUnjoined(viewModel.room)
        viewModel.leaveRoom()
    }

    /**
     * A muted room is unmuted at once; an unmuted room opens the duration sheet.
     */
    private fun onMuteContainerClicked() {
        if (viewModel.room.isMuted) {
            trackOnChatGroupMuteUpdated(room = viewModel.room, notificationSetting = "UNMUTE_CHANNEL")
            viewModel.unMuteChannel()
        } else showMuteBottomSheet()
    }

    /**
     * Builds the room URL from the community's webClientUrl. With room pk 42, profile pk 7 and
     * community "My Club", the tail is
     * /messages/room/42/?invited_by=7&utm_source=7&utm_term=My%20Club&utm_campaign=share.
     * Uri.encode escapes the name so spaces and ampersands cannot break the query, and the short
     * URL comes back as OnShareShortUrlSuccess.
     */
    private fun onShareClicked() {
        trackOnChatGroupShared(viewModel.room)
        val communityInviteUrl =
            "${sharedPreferences.ownProfile.pk}&utm_source=${sharedPreferences.ownProfile.pk}" +
                    "&utm_term=${Uri.encode(sharedPreferences.ownProfile.activeCommunity.name)}&utm_campaign=share"
        viewModel.getShareShortUrl(
            "${sharedPreferences.ownProfile.activeCommunity.webClientUrl}/messages/room/" +
                    "${viewModel.room.pk}/?invited_by=$communityInviteUrl"
        )
    }

    /**
     * Observed with viewLifecycleOwner so the observer goes away with the view. The casts need the
     * host activity to be MainActivity, which owns the shared loading indicator.
     */
    private fun observeLoadingState() {
        viewModel.loadingState.observe(viewLifecycleOwner) {
            when (it) {
                is LoadingState.Loading -> (requireActivity() as MainActivity).showBaseLoading()
                is LoadingState.OnIdle -> (requireActivity() as MainActivity).hideBaseLoading()
            }
        }
    }

    /**
     * The first three options take the current time plus 1 hour, 8 hours or 7 days, pass it
     * through DataUtils.changeTimezoneOfDate from the device zone to MUTE_TIME_ZONE, and format it
     * with MUTE_DATE_FORMAT. At 14:00, the first option starts from 15:00. The fourth option calls
     * muteChannel with no end time.
     */
    private fun showMuteBottomSheet() {
        val dialog = BottomSheetDialog(requireContext())
        val layout: View = layoutInflater.inflate(R.layout.mute_bottom_sheet, null)
        layout.findViewById<TextView>(R.id.mute_first_option).setOnClickListener {
            trackOnChatGroupMuteUpdated(room = viewModel.room, notificationSetting = "MUTE_CHANNEL")
            val calendar = Calendar.getInstance().apply {
                time = Date()
                add(Calendar.HOUR_OF_DAY, 1)
            }
            val timezoneCalendar = DataUtils.changeTimezoneOfDate(
                calendar.time,
                TimeZone.getDefault(),
                TimeZone.getTimeZone(MUTE_TIME_ZONE)
            )
            viewModel.muteChannel(
                DateFormat.format(MUTE_DATE_FORMAT, timezoneCalendar.time).toString()
            )
            dialog.dismiss()
        }
        layout.findViewById<TextView>(R.id.mute_second_option).setOnClickListener {
            trackOnChatGroupMuteUpdated(room = viewModel.room, notificationSetting = "MUTE_CHANNEL")
            val calendar = Calendar.getInstance().apply {
                time = Date()
                add(Calendar.HOUR_OF_DAY, 8)
            }
            val timezoneCalendar = DataUtils.changeTimezoneOfDate(
                calendar.time,
                TimeZone.getDefault(),
                TimeZone.getTimeZone(MUTE_TIME_ZONE)
            )
            viewModel.muteChannel(
                DateFormat.format(MUTE_DATE_FORMAT, timezoneCalendar.time).toString()
            )
            dialog.dismiss()
        }
        layout.findViewById<TextView>(R.id.mute_third_option).setOnClickListener {
            trackOnChatGroupMuteUpdated(room = viewModel.room, notificationSetting = "MUTE_CHANNEL")
            val calendar = Calendar.getInstance().apply {
                time = Date()
                // DAY_OF_YEAR lets Calendar roll over month and year ends, so seven days after the
                // last day of a month lands in the next month.
                add(Calendar.DAY_OF_YEAR, 7)
            }
            val timezoneCalendar = DataUtils.changeTimezoneOfDate(
                calendar.time,
                TimeZone.getDefault(),
                TimeZone.getTimeZone(MUTE_TIME_ZONE)
            )
            viewModel.muteChannel(
                DateFormat.format(MUTE_DATE_FORMAT, timezoneCalendar.time).toString()
            )
            dialog.dismiss()
        }
        layout.findViewById<TextView>(R.id.mute_fourth_option).setOnClickListener {
            trackOnChatGroupMuteUpdated(room = viewModel.room, notificationSetting = "MUTE_CHANNEL")
            viewModel.muteChannel()
            dialog.dismiss()
        }
        dialog.setContentView(layout)
        dialog.show()
    }

    /**
     * These tracking helpers all use the fragment's profile and the room passed in; only the event
     * type changes.
     */
    private fun trackOnChatGroupUnjoined(room: Room) {
        Analytics.with(requireContext()).track(
            TrackChannels.onChatGroupUnJoined(
                profile = profile,
                room = room,
            )
        )
    }

    private fun trackOnChatGroupArchiveOpened(room: Room) {
        Analytics.with(requireContext()).track(
            TrackChannels.onChatGroupArchiveOpened(
                profile = profile,
                room = room,
            )
        )
    }

    private fun trackOnChatGroupShared(room: Room) {
        Analytics.with(requireContext()).track(
            TrackChannels.onChatGroupShared(
                profile = profile,
                room = room,
            )
        )
    }

    private fun trackOnChatGroupMuteUpdated(room: Room, notificationSetting: String) {
        Analytics.with(requireContext()).track(
            TrackChannels.onChatGroupMuteUpdated(
                profile = profile,
                room = room,
                notificationSetting = notificationSetting,
            )
        )
    }

    /**
     * Mute end times are written in UTC with minute precision and a 24-hour clock, as built in
     * showMuteBottomSheet.
     */
    companion object {
        private const val MUTE_TIME_ZONE = "UTC"
        private const val MUTE_DATE_FORMAT = "yyyy-MM-dd HH:mm"
    }
}
