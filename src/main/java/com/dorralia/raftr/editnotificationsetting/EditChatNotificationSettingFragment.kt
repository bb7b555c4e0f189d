/*
 * Shows and edits one notification preference for a chat room. The preference and room arrive as
 * fragment arguments and are stored on a view model shared with the host activity, which `setupUi`
 * then reads to show only the option rows the preference offers and to mark the current value.
 * Each click records analytics events and then calls the view model. The "all" and bundle choices
 * first pass through a confirmation alert (bundle through a bottom sheet before that), and muting
 * goes through its own bottom sheet. When the view model reports a successful edit, the screen
 * resets that state and navigates back, and its loading state drives the host activity's loading
 * indicator.
 */
package com.dorralia.raftr.editnotificationsetting

import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import com.dorralia.raftr.R
import com.dorralia.raftr.analytics.Analytics
import com.dorralia.raftr.analytics.channels.TrackChannels
import com.dorralia.raftr.analytics.notification.TrackNotification
import com.dorralia.raftr.api.entities.NotificationsPreference
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.base.LoadingState
import com.dorralia.raftr.databinding.FragmentEditChatNotificationSettingBinding
import com.dorralia.raftr.main.ui.MainActivity
import com.dorralia.raftr.utils.ChatUtils
import com.dorralia.raftr.utils.ViewUtils
import com.dorralia.raftr.utils.notificationsDefaultStatus

class EditChatNotificationSettingFragment : BaseFragment() {

    /**
     * `sharedViewModel` resolves the instance from the host activity rather than this fragment, so
     * its state, including the last emitted LiveData value, outlives this screen.
     */
    override val viewModel: EditChatNotificationSettingViewModel by sharedViewModel()

    private lateinit var binding: FragmentEditChatNotificationSettingBinding

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentEditChatNotificationSettingBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * Order matters: the observers are attached first, then the arguments are stored, and only
     * then does `setupUi` run, because `setupUi` reads both `notificationPreference` and `room`.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.editChatNotificationSettingStates.observe(viewLifecycleOwner) {
            handleRaftChannelInfoState(stateChat = it)
        }
        // Both arguments must be present and of the casted types; a missing key or another type
        // makes the `as` cast throw here.
        viewModel.notificationPreference = requireArguments().getSerializable("notification_preference") as NotificationsPreference
        viewModel.room = requireArguments().getSerializable("room") as Room
        observeLoadingState()
        setupUi()
    }

    override fun onCreateViewEvent(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View = TODO("Not yet implemented")

    override fun setPresenterInstance(): BaseFragmentPresenter {
        TODO("Not yet implemented")
    }

    /**
     * Only `OnEditPreferenceSuccess` leads anywhere (back navigation); idle and every other state
     * are deliberately no-ops.
     */
    private fun handleRaftChannelInfoState(stateChat: EditChatNotificationSettingState) {
        when (stateChat) {
            EditChatNotificationSettingState.OnIdle -> Unit
            is EditChatNotificationSettingState.OnEditPreferenceSuccess -> goBack()
            else -> Unit
        }
    }

    /**
     * The state is reset to idle before leaving. The view model is shared with the activity and
     * LiveData replays its latest value to new observers, so a stale success state would otherwise
     * send the next opening of this screen straight back.
     */
    private fun goBack() {
        viewModel.setIdle()
        requireActivity().onBackPressed()
    }

    /**
     * Rows start hidden as far as this code goes: a container is made visible only when its id
     * appears in `options`, and the matching radio state is set only when that id equals the
     * stored `value`.
     */
    private fun setupUi() {
        binding.apply {
            title.text = viewModel.notificationPreference.name
            subtitle.text = ChatUtils.getChatRoomName(viewModel.room)
            options.muteAllNotificationsLabel.text = getString(R.string.mute_notifications_format, viewModel.notificationPreference.name)
            viewModel.notificationPreference.options?.let {
                for (option in it) {
                    // Each option list holds alternating id and label entries
                    val iterator = option.iterator()
                    while (iterator.hasNext()) {
                        // Ids arrive as `Double` and are truncated to `Int`. Each `next()` pair
                        // consumes two entries, so a list of odd length throws on the second
                        // `next()`.
                        val optionId = (iterator.next() as Double).toInt()
                        val optionLabel = iterator.next() as String
                        // For example, with the list `[2.0, "Mentions", 7.0, "All"]` and a value
                        // of 7, the mentions and all rows are shown with those labels and only
                        // `setAllNotifications` runs; ids outside 1–7 are skipped silently.
                        when(optionId) {
                            1 -> {
                                options.noneContainer.visibility = View.VISIBLE
                                options.noneLabel.text = optionLabel
                                if(viewModel.notificationPreference.value == optionId) setNoneNotifications()
                            }
                            2 -> {
                                options.mentionsContainer.visibility = View.VISIBLE
                                options.mentionsLabel.text = optionLabel
                                if(viewModel.notificationPreference.value == optionId) setMentionNotifications()
                            }
                            // Ids 3–6 share one bundle row, and their label is ignored. The chosen
                            // rate is shown instead through `setBundleValue`.
                            3, 4, 5, 6 -> {
                                options.bundleContainer.visibility = View.VISIBLE
                                if (viewModel.notificationPreference.value == optionId) setBundleNotifications(optionId)
                            }
                            7 -> {
                                options.allContainer.visibility = View.VISIBLE
                                options.allLabel.text = optionLabel
                                if(viewModel.notificationPreference.value == optionId) setAllNotifications()
                            }
                        }
                    }
                }
            }
            backButton.setOnClickListener {
                goBack()
            }
            options.allContainer.setOnClickListener {
                showAllNotificationsAlert()
            }
            // Mentions (id 2) is applied immediately, with no confirmation, unlike "all" and
            // bundle.
            options.mentionsContainer.setOnClickListener {
                val analytics = Analytics.with(requireContext())
                analytics.track(
                    TrackNotification.onNotificationSettingsUpdated(
                        profile = getSharedPreferences().ownProfile,
                        notificationPreference = viewModel.notificationPreference,
                        notificationType = 2
                    )
                )
                viewModel.setNotificationsPreference(2)
            }
            options.bundleContainer.setOnClickListener {
                showBundleOptionsDialog()
            }
            options.noneContainer.setOnClickListener {
                viewModel.muteNotifications("")
            }
            // The switch's checked state is read as "currently muted". When it is checked, the
            // room is unmuted by restoring the room's `notificationsDefaultStatus`. When it is
            // unchecked, the user picks a mute duration in a bottom sheet. The switch itself is
            // not toggled here; it is set only by `setNoneNotifications` during `setupUi`.
            options.muteAllNotificationsContainer.setOnClickListener {
                if (options.muteAllNotifications.isChecked) {
                    val notificationsDefaultStatus = viewModel.room.notificationsDefaultStatus
                    val analytics = Analytics.with(requireContext())
                    analytics.track(
                        TrackNotification.onUnMuteChatRoom(
                            profile = getSharedPreferences().ownProfile,
                            notificationPreference = viewModel.notificationPreference,
                            room = viewModel.room
                        )
                    )
                    Analytics.with(requireContext())
                        .track(
                            TrackChannels.onChatGroupMuteUpdated(
                                user = getProfile(),
                                room = viewModel.room,
                                action = "UNMUTE_CHANNEL"
                            )
                        )
                    viewModel.setNotificationsPreference(notificationsDefaultStatus)
                } else {
                    showMuteNotificationsDialog()
                }
            }
        }
    }

    /**
     * The tracking and the switch to id 7 run only on the positive button; cancel just dismisses
     * the dialog.
     */
    private fun showAllNotificationsAlert() {
        ViewUtils.makeAlertDialog(
            requireContext(),
            R.string.notifications_for_every_message,
            R.string.choosing_notifications_for_every_message,
            R.string.yes_im_sure,
            { dialog, _ ->
                dialog.dismiss()
                val analytics = Analytics.with(requireContext())
                analytics.track(
                    TrackNotification.onNotificationSettingsUpdated(
                        profile = getSharedPreferences().ownProfile,
                        notificationPreference = viewModel.notificationPreference,
                        notificationType = 7
                    )
                )
                viewModel.setNotificationsPreference(7)
            },
            R.string.cancel,
            { dialog, _ ->
                dialog.dismiss()
            }
        ).show()
    }

    /**
     * This is the second step of the bundle flow: the id chosen in the bottom sheet is tracked and
     * saved only if the user confirms here.
     */
    private fun showBundledNotificationsAlert(optionId: Int) {
        ViewUtils.makeAlertDialog(
            requireContext(),
            R.string.bundle_notifications,
            R.string.choosing_bundle_notifications,
            R.string.yes_im_sure,
            { dialog, _ ->
                dialog.dismiss()
                val analytics = Analytics.with(requireContext())
                analytics.track(
                    TrackNotification.onNotificationSettingsUpdated(
                        profile = getSharedPreferences().ownProfile,
                        notificationPreference = viewModel.notificationPreference,
                        notificationType = optionId
                    )
                )
                viewModel.setNotificationsPreference(optionId)
            },
            R.string.cancel,
            { dialog, _ ->
                dialog.dismiss()
            }
        ).show()
    }

    /**
     * The sheet's callback supplies the mute-until value, which is passed unchanged to
     * `muteNotifications` after both mute analytics events are sent. The fragment's context is
     * cast to `AppCompatActivity` to reach the activity's fragment manager.
     */
    private fun showMuteNotificationsDialog() {
        val muteFragment = MuteNotificationsBottomSheetFragment(muteCallback = { _, muteUntil ->
            val analytics = Analytics.with(requireContext())
            analytics.track(
                TrackNotification.onMuteChatRoom(
                    profile = getSharedPreferences().ownProfile,
                    notificationPreference = viewModel.notificationPreference,
                    room = viewModel.room
                )
            )
            Analytics.with(requireContext())
                .track(
                    TrackChannels.onChatGroupMuteUpdated(
                        user = getProfile(),
                        room = viewModel.room,
                        action = "MUTE_CHANNEL"
                    )
                )
            viewModel.muteNotifications(muteUntil)
        })
        muteFragment.show((this.context as AppCompatActivity).supportFragmentManager, muteFragment.tag)
    }

    /**
     * The bottom sheet lists `bundleOptions`, and the id of a picked entry is routed into
     * `showBundledNotificationsAlert` rather than saved directly.
     */
    private fun showBundleOptionsDialog() {
        val bundleNotificationDialog = BundleNotificationsBottomSheetFragment(
            options = viewModel.notificationPreference.bundleOptions,
            bundleClickCallback = { optionId, _ ->
                showBundledNotificationsAlert(optionId)
            })
        bundleNotificationDialog.show((this.context as AppCompatActivity).supportFragmentManager, bundleNotificationDialog.tag)
    }

    /**
     * This maps the bundle id to the count shown in the per-hour format: 3→25, 4→50, 5→100, 6→150.
     * Any other id leaves the text unchanged.
     */
    private fun setBundleValue(optionId: Int) {
        when (optionId) {
            3 -> binding.options.bundleValue.text = getString(R.string.bundle_per_hour_format, 25)
            4 -> binding.options.bundleValue.text = getString(R.string.bundle_per_hour_format, 50)
            5 -> binding.options.bundleValue.text = getString(R.string.bundle_per_hour_format, 100)
            6 -> binding.options.bundleValue.text = getString(R.string.bundle_per_hour_format, 150)
        }
    }

    /**
     * `setAllNotifications`, `setMentionNotifications` and `setBundleNotifications` each check
     * their own radio button and clear the others by hand, so the radio buttons stay mutually
     * exclusive without a group. Only the bundle variant shows the bundle value views.
     */
    private fun setAllNotifications() {
        binding.options.apply {
            allRadioButton.isChecked = true
            mentionsRadioButton.isChecked = false
            bundleRadioButton.isChecked = false
            noneRadioButton.isChecked = false
            bundleValue.visibility = View.GONE
            bundleValueLabel.visibility = View.GONE
        }
    }

    private fun setMentionNotifications() {
        binding.options.apply {
            allRadioButton.isChecked = false
            mentionsRadioButton.isChecked = true
            bundleRadioButton.isChecked = false
            noneRadioButton.isChecked = false
            bundleValue.visibility = View.GONE
            bundleValueLabel.visibility = View.GONE
        }
    }

    /**
     * For example, `bundleId` 4 checks the bundle radio, shows the value views and sets their text
     * to the per-hour format with 50.
     */
    private fun setBundleNotifications(bundleId: Int) {
        binding.options.apply {
            allRadioButton.isChecked = false
            mentionsRadioButton.isChecked = false
            bundleRadioButton.isChecked = true
            noneRadioButton.isChecked = false
            bundleValue.visibility = View.VISIBLE
            bundleValueLabel.visibility = View.VISIBLE
        }.also {
            setBundleValue(bundleId)
        }
    }

    /**
     * Selecting "none" hides the whole `notificationOptions` block and checks the mute switch.
     * That checked switch is what the mute container's click handler later reads as muted.
     */
    private fun setNoneNotifications() {
        binding.options.apply {
            allRadioButton.isChecked = false
            mentionsRadioButton.isChecked = false
            bundleRadioButton.isChecked = false
            bundleValue.visibility = View.GONE
            bundleValueLabel.visibility = View.GONE
            notificationOptions.visibility = View.GONE
            muteAllNotifications.isChecked = true
        }.also {
            setMutedStatus()
        }
    }

    /**
     * This switches the mute row to its muted look: the muted label format, a description taken
     * from the preference, and the mute-off icon tinted white on the background color.
     */
    private fun setMutedStatus() {
        binding.options.apply {
            muteAllNotificationsLabel.text = getString(R.string.muted_notifications_format, viewModel.notificationPreference.name)
            mutedDescription.text =
                viewModel.notificationPreference.getMutedDescription(requireContext())
            mutedDescription.visibility = View.VISIBLE
            muteAllNotificationsImage.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.background))
            muteAllNotificationsImage.setImageResource(R.drawable.ic_mute_off_solid)
            muteAllNotificationsImage.setColorFilter(ContextCompat.getColor(requireContext(), R.color.white), PorterDuff.Mode.SRC_IN)
        }
    }

    /**
     * The host activity must be a `MainActivity`, or the cast throws on the first loading or idle
     * emission. Any other `LoadingState` subtype is ignored.
     */
    private fun observeLoadingState() {
        viewModel.loadingState.observe(viewLifecycleOwner) {
            when (it) {
                is LoadingState.Loading -> {
                    (requireActivity() as MainActivity).showBaseLoading()
                }
                is LoadingState.OnIdle -> {
                    (requireActivity() as MainActivity).hideBaseLoading()
                }
            }
        }
    }
}
