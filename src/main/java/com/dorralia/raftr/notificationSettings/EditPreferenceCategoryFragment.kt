/*
 * Shows the notification preferences of one category, passed in the fragment arguments under
 * "category", and lets the user change them. On view creation it observes the view model's
 * settings and loading states, wires the back button, asks the view model for the category's
 * preferences and sets the title. Received preferences fill a new PreferencesAdapter. A click
 * either toggles a boolean preference or opens a bottom sheet of options, and both paths track an
 * analytics event before asking the view model to save. A successful edit reloads the category, so
 * the list is rebuilt from what the view model returns next.
 */
package com.dorralia.raftr.notificationSettings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import org.koin.androidx.viewmodel.ext.android.viewModel
import com.dorralia.raftr.analytics.Analytics
import com.dorralia.raftr.analytics.notification.TrackNotification
import com.dorralia.raftr.api.entities.NotificationsPreference
import com.dorralia.raftr.api.entities.PreferencesCategory
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.base.LoadingState
import com.dorralia.raftr.common.extensions.getSerializableCompat
import com.dorralia.raftr.databinding.ActivityFollowedContentBinding
import com.dorralia.raftr.editnotificationsetting.NotificationPreferenceOptionsBottomSheetFragment

class EditPreferenceCategoryFragment : BaseFragment() {

    /**
     * Assigned in onCreateView, so anything reading it must run after that; onViewCreated and the
     * callbacks it registers do.
     */
    private lateinit var binding: ActivityFollowedContentBinding
    override val viewModel: NotificationSettingsViewModel by viewModel()

    override fun onCreateViewEvent(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        TODO("Not yet implemented")
    }

    override fun setPresenterInstance(): BaseFragmentPresenter {
        TODO("Not yet implemented")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        binding = ActivityFollowedContentBinding.inflate(inflater, container, false)

        return binding.root
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        // Observing with viewLifecycleOwner ties these observers to the view's lifecycle, so they
        // stop when the view is destroyed.
        viewModel.getNotificationSettingsState().observe(viewLifecycleOwner) {
            handleNotificationSettingsState(it)
        }
        observeLoadingState()
        setupUi()
        // The load is requested after the observers are attached, so the state it produces reaches
        // handleNotificationSettingsState.
        loadPreferenceCategory()

        arguments?.let {
            val category =
                it.getSerializableCompat("category", PreferencesCategory::class.java)
            binding.title.text = category?.name
        }
    }

    private fun setupUi() = with(binding) {
        backButton.setOnClickListener { requireActivity().onBackPressed() }
    }

    private fun observeLoadingState() {
        viewModel.getLoadingState().observe(viewLifecycleOwner) {
            // Only these two states change the loading overlay; the overlay is the root of the
            // included loading layout.
            when (it) {
                is LoadingState.Loading -> showLoading()
                is LoadingState.OnIdle -> hideLoading()
            }
        }
    }

    private fun showLoading() {
        binding.loading.root.visibility = View.VISIBLE
    }

    override fun hideLoading() {
        binding.loading.root.visibility = View.GONE
    }

    private fun handleNotificationSettingsState(state: NotificationSettingsState) {
        // Only the two states below act here; every other state falls into the empty else branch
        // and is ignored.
        when (state) {
            is NotificationSettingsState.OnPreferenceReceived -> onPreferenceReceived(
                state.category,
                state.preferences
            )

            is NotificationSettingsState.OnEditPreferenceSuccess -> onEditPreferenceSuccess()

            else -> {}
        }
    }

    private fun onEditPreferenceSuccess() {
        loadPreferenceCategory()
    }

    /**
     * If there are no arguments or no category under "category", nothing is requested and the list
     * stays as it was.
     */
    private fun loadPreferenceCategory() {
        arguments?.let {
            val category =
                it.getSerializableCompat("category", PreferencesCategory::class.java)
            category?.let { viewModel.getNotificationPreference(it) }
        }
    }

    private fun onPreferenceReceived(category: PreferencesCategory, preferences: List<NotificationsPreference>) {
        setPreferenceCategory(preferences)
        viewModel.setIdle()
    }

    private fun setPreferenceCategory(preferences: List<NotificationsPreference>) {
        // A new adapter is built for every received list, including each reload after an edit, and
        // replaces the previous one.
        val adapter =
            PreferencesAdapter(clickCallback = { preference -> onPreferenceClicked(preference) })

        adapter.updateList(preferences, true)
        binding.preferencesList.adapter = adapter
    }

    private fun onPreferenceClicked(preference: NotificationsPreference) {
        // A null value counts as off, so the first tap sends 1; a value of 1 sends 0, and any
        // other value also sends 1.
        if (preference.isBooleanPreference()) {
            // Boolean preferences toggle between 1 and 0
            val value = if (preference.value != null && preference.value == 1) 0 else 1
            Analytics.with(requireContext()).track(
                TrackNotification.onNotificationSettingsUpdated(
                    getSharedPreferences().ownProfile, preference, value
                ))
            // The save is keyed by pk; on OnEditPreferenceSuccess the fragment reloads the
            // category to show the new value.
            viewModel.setNotificationsPreference(preference.pk, value)
        } else {
            showOptionsDialog(preference)
        }
    }

    private fun showOptionsDialog(notificationPreference: NotificationsPreference) {
        // The sheet's callback receives the preference and the chosen value, then tracks and saves
        // exactly as the boolean path does.
        val bottomSheet =
            NotificationPreferenceOptionsBottomSheetFragment(
                notificationPreference
            ) { preference: NotificationsPreference, value: Int ->
                Analytics.with(requireContext()).track(
                    TrackNotification.onNotificationSettingsUpdated(
                        getSharedPreferences().ownProfile, preference, value
                    ))
                viewModel.setNotificationsPreference(preference.pk, value)
            }

        bottomSheet.show(parentFragmentManager, bottomSheet.tag)
    }

}
