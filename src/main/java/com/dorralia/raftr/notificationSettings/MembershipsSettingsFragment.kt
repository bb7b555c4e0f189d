/*
 * Shows one notification-preference category's settings, with a paged list of rafts that have
 * custom settings below them, all driven by one state LiveData from the view model. onViewCreated
 * subscribes to state and loading, wires the UI, then requests the category's preferences and the
 * first page of custom rafts. Each state branch either refreshes one of the two lists or
 * navigates, and most branches call setIdle so the loading overlay hides. Preference edits go
 * through the view model, and a successful edit reloads the category so the list shows the stored
 * values.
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
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.RaftPreference
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.base.LoadingState
import com.dorralia.raftr.common.extensions.getSerializableCompat
import com.dorralia.raftr.databinding.FragmentMembershipsSettingsBinding
import com.dorralia.raftr.editnotificationsetting.NotificationPreferenceOptionsBottomSheetFragment
import org.koin.androidx.viewmodel.ext.android.viewModel

class MembershipsSettingsFragment : BaseFragment() {

    override val viewModel: NotificationSettingsViewModel by viewModel()
    private lateinit var binding: FragmentMembershipsSettingsBinding

    /**
     * Built once per fragment instance, so it outlives view recreation; its rows are therefore
     * cleared in onViewCreated. Row clicks fetch the raft, and loadMore asks the view model for
     * the next page.
     */
    private val adapter = CustomChatRoomsAdapter(
        null,
        onClick = { onCustomRaftClicked(it) },
        loadMore = { loadMoreChannels() },
    )

    private fun loadMoreChannels() {
        viewModel.getChannelsWithCustomSettings()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = FragmentMembershipsSettingsBinding.inflate(inflater, container, false).also {
        // Assigned here, before onViewCreated reads it; touching binding earlier throws because it
        // is lateinit.
        binding = it
    }.root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.notificationSettingsState.observe(viewLifecycleOwner) {
            // A null state value makes the non-null assertion throw.
            handleNotificationSettingsState(it!!)
        }
        observeLoadingState()
        setupUi()
        loadPreferenceCategory()
        // Clearing rows and resetting pagination before the fetch keeps the first page from being
        // appended to rows from an earlier view.
        adapter.clear()
        viewModel.resetPagination()
        viewModel.getRaftsWithCustomSettings()

        // Without a category argument, the title keeps its layout default.
        if (arguments != null) {
            val category = arguments?.getSerializableCompat(
                "category",
                PreferencesCategory::class.java
            )
            category?.let {
                binding.title.text = it.name
            }
        }
    }

    private fun observeLoadingState() {
        viewModel.loadingState.observe(viewLifecycleOwner) {
            // Loading shows the overlay and OnIdle hides it, so every setIdle call below ends with
            // hideLoading.
            when (it) {
                is LoadingState.Loading -> showLoading()
                is LoadingState.OnIdle -> hideLoading()
            }
        }
    }

    override fun hideLoading() {
        // GONE removes the overlay from layout instead of just hiding it.
        binding.loadingView.root.visibility = View.GONE
    }

    override fun onCreateViewEvent(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = TODO("Not yet implemented")

    override fun setPresenterInstance(): BaseFragmentPresenter = TODO("Not yet implemented")

    private fun showLoading() {
        binding.loadingView.root.visibility = View.VISIBLE
    }

    private fun setupUi() {
        binding.channelsList.adapter = adapter
        binding.backButton.setOnClickListener {
            requireActivity().onBackPressed()
        }
    }

    private fun handleNotificationSettingsState(state: NotificationSettingsState) {
        when (state) {
            is NotificationSettingsState.OnPreferenceReceived -> onPreferenceReceived(
                state.category,
                state.preferences
            )

            is NotificationSettingsState.OnEditPreferenceSuccess -> onEditPreferenceSuccess()
            is NotificationSettingsState.OnCustomRaftsReceived -> onCustomRaftsReceived(
                state.rafts,
                state.hasMore
            )

            is NotificationSettingsState.OnRaftReceived -> navigateToRaftSettings(
                state.raft,
                state.preference
            )
        }
    }

    private fun onCustomRaftsReceived(rafts: List<RaftPreference>, hasMore: Boolean) {
        // hasMore is set before the rows are added, so the adapter knows whether further pages can
        // be requested.
        adapter.setHasMore(hasMore)
        adapter.updateList(rafts)
        viewModel.setIdle()
    }

    private fun onEditPreferenceSuccess() {
        loadPreferenceCategory()
    }

    private fun loadPreferenceCategory() {
        // With no arguments, nothing is requested. When arguments exist, a missing "category"
        // entry makes the non-null cast throw.
        arguments?.let { bundle ->
            (bundle.getSerializable("category") as PreferencesCategory).let {
                viewModel.getNotificationPreference(it)
            }
        }
    }

    private fun onPreferenceReceived(
        category: PreferencesCategory,
        preferences: List<NotificationsPreference>
    ) {
        setMembershipsSettings(preferences)
        viewModel.setIdle()
    }

    private fun setMembershipsSettings(preferences: List<NotificationsPreference>) {
        // A fresh adapter with clearList = true replaces the whole list, so reloads after each
        // edit never duplicate rows.
        val adapter = PreferencesAdapter(
            clickCallback = { onPreferenceClicked(it) }
        )
        adapter.updateList(preferences, clearList = true)
        binding.preferencesList.adapter = adapter
    }

    private fun onPreferenceClicked(preference: NotificationsPreference) {
        if (preference.isBooleanPreference) {
            // Toggle: an enabled (1) preference becomes 0, anything else becomes 1
            val newValue = if (preference.value != null && preference.value == 1) 0 else 1
            // The event is tracked with the new value before the request is sent, so it is
            // recorded whatever the request's outcome.
            Analytics.with(requireContext()).track(
                TrackNotification.onNotificationSettingsUpdated(
                    getSharedPreferences().ownProfile,
                    preference,
                    newValue
                )
            )
            viewModel.setNotificationsPreference(preference.pk, newValue)
        } else {
            showOptionsDialog(preference)
        }
    }

    private fun showOptionsDialog(notificationPreference: NotificationsPreference) {
        // The sheet's callback gets the preference and the chosen value, then follows the same
        // tracking and update path as the boolean toggle.
        val bottomSheetFragment = NotificationPreferenceOptionsBottomSheetFragment(
            notificationPreference
        ) { preference, newValue ->
            Analytics.with(requireContext()).track(
                TrackNotification.onNotificationSettingsUpdated(
                    getSharedPreferences().ownProfile,
                    preference,
                    newValue
                )
            )
            viewModel.setNotificationsPreference(preference.pk, newValue)
        }

        bottomSheetFragment.show(parentFragmentManager, bottomSheetFragment.tag)
    }

    private fun onCustomRaftClicked(raftPreference: RaftPreference) {
        // The answer comes back as OnRaftReceived, which leads to navigateToRaftSettings.
        viewModel.getRaft(raftPreference)
    }

    private fun navigateToRaftSettings(raft: Raft, notificationsPreference: NotificationsPreference) {
        // Idle is set first so the overlay does not stay visible when this view returns from the
        // back stack.
        viewModel.setIdle()

        // The raft and its preference travel to the edit screen under the keys "raft" and
        // "notification_preference".
        val bundle = Bundle()
        bundle.putSerializable("raft", raft)
        bundle.putSerializable("notification_preference", notificationsPreference)
        findNavController().navigate(
            R.id.action_membershipsSettingsFragment_to_editRaftNotificationSetting,
            bundle
        )
    }
}
