/*
 * Shows the notification preferences of one category in a list, with that category's name as the
 * title. On view creation the fragment observes the state of a view model shared with the host
 * activity, wires the back button, then reads the "category" argument and asks the view model for
 * that category's preferences. When the state reports received preferences, a list is built only
 * if the category's uid is "essential", and the view model is then reset to idle.
 */
package com.dorralia.raftr.notificationSettings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.dorralia.raftr.api.entities.NotificationsPreference
import com.dorralia.raftr.api.entities.PreferencesCategory
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.common.extensions.getSerializableCompat
import com.dorralia.raftr.databinding.ActivityEssentialSettingsBinding
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class EssentialSettingsFragment : BaseFragment() {

    override val viewModel: NotificationSettingsViewModel by sharedViewModel()

    private lateinit var binding: ActivityEssentialSettingsBinding

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = ActivityEssentialSettingsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onCreateViewEvent(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        TODO("Not yet implemented")
    }

    override fun setPresenterInstance(): BaseFragmentPresenter {
        TODO("Not yet implemented")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Bound to the view lifecycle, so updates stop when the view is destroyed.
        viewModel.notificationSettingsState.observe(viewLifecycleOwner) {
            handleNotificationSettingsState(it)
        }

        setupUi()

        // If there are no arguments or no category under that key, nothing is requested and the
        // title keeps its layout text.
        arguments?.let { args ->
            args.getSerializableCompat("category", PreferencesCategory::class.java)?.let {
                viewModel.getNotificationPreference(it)
                binding.title.text = it.name
            }
        }
    }

    private fun setupUi() {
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
            else -> Unit
        }

    }

    private fun onPreferenceReceived(
        category: PreferencesCategory,
        preference: List<NotificationsPreference>
    ) {
        if (category.uid == "essential") {
            setEssential(preference)
        }
        // Runs for every received category, not only essential ones, so the state is cleared once
        // its preferences have been handled.
        viewModel.setIdle()
    }


    private fun setEssential(preferences: List<NotificationsPreference>) {
        // Essential preferences are shown read-only, so changes are ignored
        val adapter = PreferencesAdapter(true) {
        }
        adapter.updateList(preferences, true)
        // A new adapter replaces any earlier one each time preferences arrive, rather than
        // updating the existing list.
        binding.preferencesList.adapter = adapter
    }
}
