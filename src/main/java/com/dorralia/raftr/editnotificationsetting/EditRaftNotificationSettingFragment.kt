/*
 * Shows and edits one notification preference for a single raft, which are read from the fragment
 * arguments into a view model shared across the activity. The screen renders the preference's
 * options as a radio list and a mute toggle. Picking an option, unmuting, or confirming a mute in
 * a bottom sheet logs analytics events and then asks the view model to save. When the view model
 * reports a successful edit, the screen resets the view model to idle and navigates back. The
 * activity's loading overlay follows the view model's loading state.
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
import com.dorralia.raftr.R
import com.dorralia.raftr.analytics.Analytics
import com.dorralia.raftr.analytics.notification.TrackNotification
import com.dorralia.raftr.analytics.rafts.TrackRafts
import com.dorralia.raftr.api.entities.NotificationsPreference
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.base.LoadingState
import com.dorralia.raftr.databinding.FragmentEditRaftNotificationSettingBinding
import com.dorralia.raftr.main.ui.MainActivity
import com.dorralia.raftr.notificationSettings.PreferenceOptionsAdapter
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class EditRaftNotificationSettingFragment : BaseFragment() {

    /**
     * Koin resolves this from the host activity's scope, so it outlives the fragment and other
     * fragments of the same activity get the same instance.
     */
    private val viewModelDelegate by sharedViewModel<EditRaftNotificationSettingViewModel>()
    private lateinit var binding: FragmentEditRaftNotificationSettingBinding
    /**
     * The adapter calls back with the chosen option's value, which goes straight to
     * onOptionClicked.
     */
    private val adapter = PreferenceOptionsAdapter {
        onOptionClicked(it)
    }

    override val viewModel: EditRaftNotificationSettingViewModel
        get() = viewModelDelegate
    /**
     * The property getter for viewModel already compiles to getViewModel(), so this private helper
     * needs another JVM name to avoid a signature clash.
     */
    @JvmName("raftNotificationSettingViewModel") private fun getViewModel() = viewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentEditRaftNotificationSettingBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onCreateViewEvent(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        TODO("Not yet implemented")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Only OnEditPreferenceSuccess is acted on; every other state is ignored here.
        getViewModel().editRaftNotificationSettingStates.observe(viewLifecycleOwner) {
            handleRaftChannelInfoState(it)
        }
        // Both arguments must be present with these keys and types, otherwise the cast throws;
        // they are stored before setupUi, which reads them right away.
        getViewModel().notificationPreference = requireArguments().getSerializable("notification_preference") as NotificationsPreference
        getViewModel().raft = requireArguments().getSerializable("raft") as Raft

        observeLoadingState()
        setupUi()
    }

    private fun handleRaftChannelInfoState(stateChat: EditChatNotificationSettingState) {
        when (stateChat) {
            is EditChatNotificationSettingState.OnEditPreferenceSuccess -> {
                goBack()
            }
            else -> {
            }
        }
    }

    /**
     * Setting idle first means the shared view model no longer holds the success state when the
     * screen is left.
     */
    private fun goBack() {
        getViewModel().setIdle()
        requireActivity().onBackPressed()
    }

    private fun setupUi() {
        binding.title.text = getViewModel().notificationPreference.name
        binding.subtitle.text = getViewModel().raft.name

        binding.muteAllNotificationsLabel.text =
            getString(R.string.mute_name, getViewModel().notificationPreference.name)

        // Move the first option to the end of the list
        getViewModel().notificationPreference.options?.let { options ->
            val list = ArrayList(options as ArrayList<List<Any>>)
            val firstOption = list.first()
            list.removeAt(0)
            list.add(firstOption)
            adapter.updateList(list)
        }
        // A null value becomes -1, which never equals NONE (1), so a preference without a value
        // shows the unmuted layout.
        val selectedValue = getViewModel().notificationPreference.value ?: -1
        adapter.setRadioList(true)
        adapter.setSelectedValue(selectedValue)
        binding.optionsList.adapter = adapter

        // Any earlier container listener is removed before the checked state is set in code; the
        // real listener is attached again below.
        binding.muteAllNotificationsContainer.setOnClickListener(null)
        if (selectedValue == NONE) {
            setMutedStatus()
        } else {
            setUnMutedStatus()
        }

        binding.backButton.setOnClickListener {
            goBack()
        }
        // The checkbox is only read here, not toggled. Checked means currently muted, so a click
        // unmutes by saving ALL_NOTIFICATIONS, while an unmuted click opens the mute sheet and
        // saves nothing until the sheet confirms.
        binding.muteAllNotificationsContainer.setOnClickListener {
            if (binding.muteAllNotifications.isChecked) {
                Analytics.with(requireContext()).track(
                    TrackNotification.onUnMuteRaft(
                        sharedPreferences.getOwnProfile(),
                        getViewModel().notificationPreference
                    )
                )
                Analytics.with(requireContext()).track(
                    TrackRafts.onRaftMuteUpdated(
                        profile,
                        getViewModel().raft, "UNMUTE_RAFT"
                    )
                )

                getViewModel().setNotificationsPreference(ALL_NOTIFICATIONS)
            } else {
                showMuteNotificationsDialog()
            }
        }
    }

    private fun showMuteNotificationsDialog() {
        // The sheet's first callback argument is ignored; only muteUntil is passed on to the view
        // model, after both mute events are tracked.
        val bottomSheetFragment = MuteNotificationsBottomSheetFragment { _, muteUntil ->
            Analytics.with(requireContext()).track(
                TrackNotification.onMuteRaft(
                    sharedPreferences.getOwnProfile(),
                    getViewModel().notificationPreference
                )
            )
            Analytics.with(requireContext()).track(
                TrackRafts.onRaftMuteUpdated(
                    profile,
                    getViewModel().raft, "MUTE_RAFT"
                )
            )
            getViewModel().muteNotifications(muteUntil)
        }
        // The fragment's context is cast to AppCompatActivity, so the host must be one.
        bottomSheetFragment.show(
            (context as AppCompatActivity).supportFragmentManager,
            bottomSheetFragment.tag
        )
    }

    /**
     * The muted layout fills the icon with a solid background and a white tint, shows the mute
     * description, and hides the option list, because options cannot be picked while muted.
     */
    private fun setMutedStatus() = with(binding) {
        muteAllNotifications.isChecked = true
        muteAllNotificationsLabel.text =
            getString(R.string.muted_format, getViewModel().notificationPreference.name)
        mutedDescription.text = getViewModel().notificationPreference.getMutedDescription(requireContext())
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
                R.color.white
            ),
            PorterDuff.Mode.SRC_IN
        )
        optionsList.visibility = View.GONE
    }

    /**
     * This reverses every change setMutedStatus makes, so that switching between the two always
     * leaves a consistent view.
     */
    private fun setUnMutedStatus() = with(binding) {
        muteAllNotifications.isChecked = false
        muteAllNotificationsLabel.text =
            getString(R.string.mute_name, getViewModel().notificationPreference.name)
        mutedDescription.visibility = View.GONE
        muteAllNotificationsImage.backgroundTintList = ColorStateList.valueOf(
            ContextCompat.getColor(
                requireContext(),
                R.color.background_grey
            )
        )
        muteAllNotificationsImage.setImageResource(R.drawable.ic_mute_on_outline)
        muteAllNotificationsImage.clearColorFilter()
        optionsList.visibility = View.VISIBLE
    }

    /**
     * Loading and OnIdle show and hide the overlay on the host, which must be a MainActivity or
     * the cast throws; other loading states leave the overlay as it is.
     */
    private fun observeLoadingState() {
        getViewModel().loadingState.observe(viewLifecycleOwner) {
            when (it) {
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

    /**
     * The event is tracked with the preference as it was before the change, then the new value is
     * sent to the view model.
     */
    private fun onOptionClicked(value: Int) {
        Analytics.with(requireContext()).track(
            TrackNotification.onNotificationSettingsUpdated(
                sharedPreferences.getOwnProfile(),
                getViewModel().notificationPreference,
                value
            )
        )
        getViewModel().setNotificationsPreference(value)
    }

    /**
     * This screen has no presenter and talks only to the view model.
     */
    override fun setPresenterInstance(): BaseFragmentPresenter? {
        return null
    }

    companion object {
        /**
         * These values are compared against the preference's value: NONE marks the muted state,
         * and ALL_NOTIFICATIONS is what unmuting saves.
         */
        private const val NONE = 1
        private const val ALL_NOTIFICATIONS = 2
    }
}
