/*
 * Shows the notification preferences for one category, taken from the "category" argument, plus
 * three paged lists of channels, PMGs and DMs that have custom or muted settings. Results arrive
 * through the view model's notificationSettingsState and are routed to the matching adapter or
 * list. The view model's loadingState shows or hides the loading overlay. Each result handler
 * hands its data to the UI and then calls setIdle. Tapping a preference either toggles a boolean
 * value directly or opens an options sheet, and both paths track an analytics event before saving
 * through the view model.
 */
package com.dorralia.raftr.notificationSettings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.navigation.fragment.findNavController
import com.dorralia.raftr.R
import com.dorralia.raftr.analytics.Analytics
import com.dorralia.raftr.analytics.notification.TrackNotification
import com.dorralia.raftr.api.entities.NotificationsPreference
import com.dorralia.raftr.api.entities.PreferencesCategory
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.api.entities.RoomPreference
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.base.LoadingState
import com.dorralia.raftr.common.extensions.getSerializableCompat
import com.dorralia.raftr.databinding.FragmentMessagesSettingsBinding
import com.dorralia.raftr.editnotificationsetting.NotificationPreferenceOptionsBottomSheetFragment
import org.koin.androidx.viewmodel.ext.android.viewModel

class MessagesSettingsFragment : BaseFragment() {

    override val viewModel: NotificationSettingsViewModel by viewModel()
    private lateinit var binding: FragmentMessagesSettingsBinding

    /**
     * Adapters are fields of the fragment, not of its view, so they outlive a recreated view;
     * onViewCreated clears them before refetching. The third lambda fetches more rows when the
     * list asks for them.
     */
    private val channelsAdapter = CustomChatRoomsAdapter(
        { onChatRoomClicked(it) },
        null,
        { loadMoreChannels() }
    )
    private val pmgsAdapter = CustomChatRoomsAdapter(
        { onChatRoomClicked(it) },
        null,
        { loadMorePMGs() }
    )
    private val dmsAdapter = CustomDMsAdapter(
        onClicked = { onDMClicked(it) },
        onLoadMore = { loadMoreDMs() }
    )

    /**
     * No page number is passed, so each load-more call relies on the view model's own pagination,
     * which onViewCreated resets.
     */
    private fun loadMoreChannels() {
        viewModel.getChannelsWithCustomSettings()
    }

    private fun loadMorePMGs() {
        viewModel.getPMGsWithCustomSettings()
    }

    private fun loadMoreDMs() {
        viewModel.getMutedDms()
    }

    override fun onCreateViewEvent(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = TODO("Not yet implemented")

    override fun setPresenterInstance(): BaseFragmentPresenter = TODO("Not yet implemented")

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = FragmentMessagesSettingsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Observers are bound to viewLifecycleOwner, so they stop when the view is destroyed and
        // are not stacked when it is recreated.
        viewModel.notificationSettingsState.observe(viewLifecycleOwner) { state ->
            handleNotificationSettingsState(state)
        }
        observeLoadingState()

        // The adapters are attached before any request starts, so results always land in lists
        // that are already showing.
        setupUi()
        loadPreferenceCategory()

        // Clearing the adapters and resetting pagination before the three first-page requests
        // keeps rows from an earlier view from being appended to again.
        channelsAdapter.clear()
        pmgsAdapter.clear()
        dmsAdapter.clear()
        viewModel.resetPagination()
        viewModel.getChannelsWithCustomSettings()
        viewModel.getPMGsWithCustomSettings()
        viewModel.getMutedDms()

        // When no category is found, the title keeps the text set by the layout.
        arguments?.let { args ->
            args.getSerializableCompat(
                "category",
                PreferencesCategory::class.java
            )?.let { category ->
                binding.title.text = category.name
            }
        }
    }

    private fun observeLoadingState() {
        // Other LoadingState values are ignored, leaving the overlay as it is.
        viewModel.loadingState.observe(viewLifecycleOwner) { state ->
            when (state) {
                is LoadingState.Loading -> {
                    showLoading()
                }
                is LoadingState.OnIdle -> {
                    hideLoading()
                }
                else -> {}
            }
        }
    }

    private fun showLoading() {
        binding.loading.root.visibility = View.VISIBLE
    }

    /**
     * This overrides the base class version, while showLoading is local to this fragment.
     */
    override fun hideLoading() {
        binding.loading.root.visibility = View.GONE
    }

    private fun setupUi() {
        binding.channelsList.adapter = channelsAdapter
        binding.pmgsList.adapter = pmgsAdapter
        binding.dmsList.adapter = dmsAdapter
        binding.backButton.setOnClickListener {
            requireActivity().onBackPressed()
        }
    }

    private fun handleNotificationSettingsState(state: NotificationSettingsState) {
        // Each state subtype maps to exactly one handler, so a new subtype needs its own branch
        // here.
        when (state) {
            is NotificationSettingsState.OnPreferenceReceived -> {
                onPreferenceReceived(state.category, state.preferences)
            }
            is NotificationSettingsState.OnEditPreferenceSuccess -> {
                onEditPreferenceSuccess()
            }
            is NotificationSettingsState.OnCustomChannelsReceived -> {
                onCustomChannelsReceived(state.rooms, state.hasMore)
            }
            is NotificationSettingsState.OnCustomPMGsReceived -> {
                onCustomPMGsReceived(state.rooms, state.hasMore)
            }
            is NotificationSettingsState.OnMutedDMsReceived -> {
                onMutedDMsReceived(state.profiles, state.hasMore)
            }
            is NotificationSettingsState.OnChatRoomReceived -> {
                onChatRoomReceived(state.room)
            }
        }
    }

    /**
     * The has-more flag is set before the rows are passed in, in the same order as the channel and
     * PMG handlers. setIdle is called only after the data is handed over.
     */
    private fun onMutedDMsReceived(profiles: List<Profile>, hasMore: Boolean) {
        dmsAdapter.setHasMore(hasMore)
        dmsAdapter.updateList(profiles)
        viewModel.setIdle()
    }

    private fun onCustomChannelsReceived(rooms: List<RoomPreference>, hasMore: Boolean) {
        channelsAdapter.setHasMore(hasMore)
        channelsAdapter.updateList(rooms)
        viewModel.setIdle()
    }

    private fun onCustomPMGsReceived(rooms: List<RoomPreference>, hasMore: Boolean) {
        pmgsAdapter.setHasMore(hasMore)
        pmgsAdapter.updateList(rooms)
        viewModel.setIdle()
    }

    /**
     * After a save succeeds, the whole category is fetched again, so the list reflects the stored
     * values.
     */
    private fun onEditPreferenceSuccess() {
        loadPreferenceCategory()
    }

    /**
     * The category is read from arguments on every call, so reloads always use the category the
     * screen was opened with.
     */
    private fun loadPreferenceCategory() {
        arguments?.let {
            val category = it.getSerializable("category") as PreferencesCategory
            viewModel.getNotificationPreference(category)
        }
    }

    private fun onPreferenceReceived(
        category: PreferencesCategory,
        preference: List<NotificationsPreference>
    ) {
        // Only the "messages" category fills the preferences list. For any other uid the list is
        // left untouched, but setIdle still runs.
        if (category.uid == "messages") {
            setMessagesSettings(preference)
        }
        viewModel.setIdle()
    }

    private fun setMessagesSettings(preferences: List<NotificationsPreference>) {
        // A new adapter is built for every result instead of updating the old one, so each reload
        // replaces the list wholesale.
        val adapter = PreferencesAdapter(clickCallback = { onPreferenceClicked(it) })
        adapter.updateList(preferences, true)
        binding.preferencesList.adapter = adapter
    }

    private fun onPreferenceClicked(preference: NotificationsPreference) {
        if (preference.isBooleanPreference) {
            val value = preference.value
            // Toggle: anything other than an enabled value turns the preference on
            val enable = value != 1

            // With value 1 the preference is saved as 0. With 0, or any other number, it is saved
            // as 1. The event is tracked before the request is sent, so it records the requested
            // value, not a confirmed one.
            Analytics
                .with(requireContext())
                .track(TrackNotification.onNotificationSettingsUpdated(
                    loggedProfile = sharedPreferences.ownProfile,
                    notificationsPreference = preference,
                    newValue = if (enable) 1 else 0
                ))

            viewModel.setNotificationsPreference(preference.pk, if (enable) 1 else 0)
        } else {
            showOptionsDialog(preference)
        }
    }

    private fun showOptionsDialog(notificationPreference: NotificationsPreference) {
        // The sheet picks the value. Its callback tracks and saves that value the same way the
        // boolean path does.
        val optionsDialog = NotificationPreferenceOptionsBottomSheetFragment(
            notificationPreference,
            onClicked = { preference, value ->
                Analytics
                    .with(requireContext())
                    .track(TrackNotification.onNotificationSettingsUpdated(
                        loggedProfile = sharedPreferences.ownProfile,
                        notificationsPreference = preference,
                        newValue = value
                    ))
                viewModel.setNotificationsPreference(preference.pk, value)
            }
        )
        optionsDialog.show(parentFragmentManager, optionsDialog.tag)
    }

    private fun onChatRoomClicked(preference: RoomPreference) {
        // Only the room pk is sent, as a string. Navigation waits until OnChatRoomReceived
        // delivers the full Room.
        viewModel.getChatRoom(preference.chatroom.pk.toString())
    }

    private fun onChatRoomReceived(room: Room) {
        // setIdle runs before navigating, so the state is settled while this fragment is still the
        // current destination.
        viewModel.setIdle()

        val args = Bundle()
        args.putSerializable("room", room)
        findNavController().navigate(R.id.action_messagesSettingsFragment_to_raftChannelSettingsFragment, args)
    }

    /**
     * DMs navigate at once with the profile pk and the logged-in user's active community pk,
     * without fetching anything first.
     */
    private fun onDMClicked(profile: Profile) {
        val args = Bundle()
        args.putInt("user_pk", profile.pk)
        args.putInt("home_community_pk", sharedPreferences.ownProfile.activeCommunity.pk)
        findNavController().navigate(R.id.action_messagesSettingsFragment_to_userProfileFragment, args)
    }
}
