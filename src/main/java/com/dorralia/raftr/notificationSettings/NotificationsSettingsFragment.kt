/*
 * Runs the notification settings screen: it watches a view model's state and loading streams,
 * shows the categories it gets either as controls on the screen or as tappable rows, and sends
 * each change the user makes back through the view model. onViewCreated starts the flow by
 * requesting tooltips and categories. The mute_all and delivery_method categories each trigger
 * their own preference fetch, and the result wires up the mute toggle or the push and email-digest
 * switches. Every other category goes to a PreferenceCategoryAdapter, and tapping a row navigates
 * to a detail screen with the category in a Bundle. A successful edit triggers a new category
 * fetch, so the switches are redrawn from the returned values, and analytics events are tracked
 * next to every change and tooltip dismissal.
 */
package com.dorralia.raftr.notificationSettings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.navigation.fragment.findNavController
import com.dorralia.raftr.R
import com.dorralia.raftr.analytics.Analytics
import com.dorralia.raftr.analytics.notification.TrackNotification
import com.dorralia.raftr.analytics.nudges.TrackNudge
import com.dorralia.raftr.api.entities.NotificationsPreference
import com.dorralia.raftr.api.entities.PreferencesCategory
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Tooltip
import com.dorralia.raftr.api.entities.TooltipData
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.base.LoadingState
import com.dorralia.raftr.databinding.FragmentNotificationsSettingsBinding
import com.dorralia.raftr.editnotificationsetting.DigestOptionsBottomSheetFragment
import com.dorralia.raftr.editnotificationsetting.MuteNotificationsBottomSheetFragment
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class NotificationsSettingsFragment : BaseFragment() {

    /**
     * sharedViewModel makes Koin scope the view model to the host activity rather than to this
     * fragment, so other fragments in that activity can get the same instance.
     */
    override val viewModel: NotificationSettingsViewModel by sharedViewModel()

    /**
     * Assigned in onCreateView; because it is lateinit, reading it before that throws.
     */
    private lateinit var binding: FragmentNotificationsSettingsBinding

    override fun getPageName(): String {
        return "Notification Settings"
    }

    companion object {

        /**
         * Bundle key under which every navigate helper stores the clicked category as a
         * Serializable.
         */
        const val PREF_CATEGORY = "category"

        /**
         * Compared against PreferencesCategory.uid: mute_all and delivery_method are drawn inline
         * on this screen, and the next three pick a dedicated destination in onCategoryClicked.
         */
        const val MUTE_ALL = "mute_all"
        const val DELIVERY_METHOD = "delivery_method"
        const val ESSENTIAL = "essential"
        const val YOUR_MEMBERSHIPS = "your_memberships"
        const val MESSAGES = "messages"

        const val DIRECT_MESSAGES = "direct_messages"
        const val GROUP_MESSAGES = "group_messages"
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

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToParent is false because the fragment manager adds the returned root to the
        // container itself.
        binding = FragmentNotificationsSettingsBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * Both observers are bound to viewLifecycleOwner, so their callbacks stop once the view is
     * destroyed even though the view model lives on; they are registered before the fetch calls
     * that lead to the states they handle.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.notificationSettingsState.observe(viewLifecycleOwner) { state ->
            handleNotificationSettingsState(state)
        }
        observeLoadingState()
        viewModel.fetchTooltips(getProfile())
        viewModel.gePreferenceCategories()
        setupUi()
        trackPageViewed()
    }

    private fun setupUi() {
        // Hands back handling to the activity instead of popping the nav stack directly.
        binding.backButton.setOnClickListener { requireActivity().onBackPressed() }

        binding.yourNotificationsGotIt.setOnClickListener { onNotificationsTooltipsDismissed() }
        binding.deliverySettingsGotIt.setOnClickListener { onSettingsTooltipsDismissed() }

        binding.troubleshootNotificationsContainer.setOnClickListener {
            navigateToTroubleshoot()
        }
    }

    /**
     * Unlike the category helpers, this navigation passes an empty Bundle.
     */
    private fun navigateToTroubleshoot() {
        val bundle = Bundle()
        findNavController().navigate(
            R.id.action_notificationsSettingsFragment_to_notificationsTroubleshootFragment,
            bundle
        )
    }

    /**
     * The card is hidden right away, without waiting for the read mark to reach the server.
     */
    private fun onNotificationsTooltipsDismissed() {
        trackTutorialDismissed("NOTIFICATION_SETTINGS_WHAT")
        viewModel.markTooltipAsRead(TooltipData.YOUR_NOTIFICATIONS.pk)
        binding.yourNotificationsCard.visibility = View.GONE
    }

    private fun onSettingsTooltipsDismissed() {
        trackTutorialDismissed("NOTIFICATION_SETTINGS_WHERE")
        viewModel.markTooltipAsRead(TooltipData.DELIVERY_SETTINGS.pk)
        binding.deliverySettingsCard.visibility = View.GONE
    }

    /**
     * Only Loading and OnIdle are handled; since the when is a statement, any other LoadingState
     * does nothing.
     */
    private fun observeLoadingState() {
        viewModel.loadingState.observe(viewLifecycleOwner) { state ->
            when (state) {
                is LoadingState.Loading -> showLoading()
                is LoadingState.OnIdle -> hideLoading()
            }
        }
    }

    override fun hideLoading() {
        binding.loading.root.visibility = View.GONE
    }

    private fun showLoading() {
        binding.loading.root.visibility = View.VISIBLE
    }

    /**
     * Sends each state variant to its own handler; preference states draw controls, edit success
     * refetches, tooltips show cards and a profile update is stored.
     */
    private fun handleNotificationSettingsState(state: NotificationSettingsState) {
        when (state) {
            is NotificationSettingsState.OnCategoriesReceived -> {
                onCategoriesReceived(state.categories)
            }
            is NotificationSettingsState.OnPreferenceReceived -> {
                onPreferenceReceived(state.category, state.preferences)
            }
            is NotificationSettingsState.OnEditPreferenceSuccess -> {
                onEditPreferenceSuccess()
            }
            is NotificationSettingsState.OnYourNotificationsTooltipReceived -> {
                onNotificationsTooltipReceived(state.tooltip)
            }
            is NotificationSettingsState.OnDeliverySettingsTooltipReceived -> {
                onSettingsTooltipReceived(state.tooltip)
            }
            is NotificationSettingsState.OnUpdatedProfile -> {
                onProfileUpdated(state.profile)
            }
        }
    }

    /**
     * Later analytics calls and the digest email line read ownProfile, so they pick up this stored
     * profile.
     */
    private fun onProfileUpdated(profile: Profile) {
        sharedPreferences.ownProfile = profile
    }

    private fun onSettingsTooltipReceived(tooltip: Tooltip) {
        binding.deliverySettingsMessage.text = tooltip.title
        binding.deliverySettingsCard.visibility = View.VISIBLE
    }

    private fun onNotificationsTooltipReceived(tooltip: Tooltip) {
        binding.yourNotificationsMessage.text = tooltip.title
        binding.yourNotificationsCard.visibility = View.VISIBLE
    }

    /**
     * Refetching categories also refetches the mute_all and delivery_method preferences, and that
     * is the only point where their switches are redrawn after a change.
     */
    private fun onEditPreferenceSuccess() {
        //We update the preferences list if everything was successful
        viewModel.gePreferenceCategories()
    }

    private fun onPreferenceReceived(
        category: PreferencesCategory,
        preference: List<NotificationsPreference>
    ) {
        // Only these two uids are drawn here; a preference list for any other category is ignored,
        // but setIdle still runs.
        when (category.uid) {
            MUTE_ALL -> {
                setMuteAll(preference)
            }
            DELIVERY_METHOD -> {
                setDeliveryMethod(preference)
            }
        }
        viewModel.setIdle()
    }

    private fun setDeliveryMethod(preferences: List<NotificationsPreference>) {
        // Index 0 is treated as push and index 1 as digest; with fewer than two entries nothing on
        // the delivery card is set, not even its click listeners.
        if (preferences.isNotEmpty() && preferences.size >= 2) {
            val pushPreference = preferences[0]
            val digestPreference = preferences[1]
            // Push counts as enabled only when value is exactly 1; a value of 0 or 2 both read as
            // disabled.
            val isPushEnabled = pushPreference.value == 1

            binding.pushSwitch.isChecked = isPushEnabled
            // The listener captures isPushEnabled as it was when drawn, so a tap sends the
            // opposite: enabled sends 0, anything else sends 1. The switch itself is not changed
            // here.
            binding.pushContainer.setOnClickListener {
                val newValue = if (isPushEnabled) {
                    0
                } else {
                    1
                }
                viewModel.setNotificationsPreference(
                    pushPreference.pk,
                    newValue
                )

                Analytics.with(requireContext()).track(
                    com.dorralia.raftr.analytics.notification.TrackNotification.onNotificationSettingsUpdated(
                        sharedPreferences.ownProfile,
                        pushPreference,
                        newValue
                    )
                )
            }

            // When enabled, the solid icon is tinted with the background color; when disabled, the
            // outline icon has its tint cleared.
            if (isPushEnabled){
                binding.pushIcon.setImageResource(R.drawable.ic_notification_push_solid)
                binding.pushIcon.setColorFilter(ContextCompat.getColor(requireContext(), R.color.background), android.graphics.PorterDuff.Mode.SRC_IN)
            } else {
                binding.pushIcon.setImageResource(R.drawable.ic_notification_push_outline)
                binding.pushIcon.clearColorFilter()
            }

            binding.digestDescription.text = getString(R.string.get_notifications_via_email_at, sharedPreferences.ownProfile.email)
            val digestValue = digestPreference.value
            // The first element of the first option is cast to Double and cut to Int; it serves as
            // the value that means the digest is off.
            val digestOptionsValue =
                (digestPreference.options?.first()?.first() as Double).toInt()

            // Enabled means the current value differs from that first option: with value 3 and a
            // first option of 3.0, the digest reads as off and the value label and its caption are
            // hidden.
            val isDigestEnabled = digestValue != digestOptionsValue
            if (isDigestEnabled){
                binding.digestIcon.setImageResource(R.drawable.ic_notification_email_solid)
                binding.digestIcon.setColorFilter(ContextCompat.getColor(requireContext(), R.color.background), android.graphics.PorterDuff.Mode.SRC_IN)
            } else {
                binding.digestIcon.setImageResource(R.drawable.ic_notification_email_outline)
                binding.digestIcon.clearColorFilter()
            }
            binding.digestValue.visibility = if (isDigestEnabled) View.VISIBLE else View.GONE
            binding.digestValueLabel.visibility = if (isDigestEnabled) View.VISIBLE else View.GONE

            binding.digestSwitch.isChecked = isDigestEnabled
            binding.digestValue.text =
                digestPreference.getDigestLabel(requireContext())

            // If the digest is enabled, a tap sends digestOptionsValue, turning it off at once; if
            // it is disabled, the options sheet opens so a value can be chosen.
            binding.digestClickableArea.setOnClickListener {
                if (isDigestEnabled) {
                    viewModel.setNotificationsPreference(
                        digestPreference.pk,
                        digestOptionsValue
                    )

                    Analytics.with(requireContext()).track(
                        TrackNotification.onNotificationSettingsUpdated(
                            sharedPreferences.ownProfile,
                            digestPreference,
                            digestOptionsValue
                        )
                    )

                } else {
                    showDigestOptionsDialog(digestPreference)
                }
            }

            // This label is visible only while the digest is enabled, so it is the way to change
            // the interval without turning the digest off.
            binding.digestValue.setOnClickListener {
                showDigestOptionsDialog(digestPreference)
            }

        }
    }

    private fun showDigestOptionsDialog(digestPreference: NotificationsPreference) {
        // The callback tracks analytics against the digestPreference passed in, but saves using
        // the pk of the preference the sheet returns.
        val bottomSheet = DigestOptionsBottomSheetFragment(digestPreference) { preference, newValue ->

            Analytics.with(requireContext()).track(
                TrackNotification.onNotificationSettingsUpdated(
                    sharedPreferences.ownProfile,
                    digestPreference,
                    newValue
                )
            )

            viewModel.setNotificationsPreference(
                preference.pk,
                newValue
            )
        }
        bottomSheet.show(parentFragmentManager, bottomSheet.tag)
    }

    private fun setMuteAll(preferences: List<NotificationsPreference>) {
        // Returning early leaves the mute container with whatever click listener an earlier render
        // gave it.
        if (preferences.isEmpty()) return

        val muteAllPreference = preferences.first()
        // The first option row; its first element is the value sent to unmute.
        val muteAllOptions = muteAllPreference.options?.first()

        //Setup UI
        if (muteAllPreference.mutedUntil.isNullOrEmpty() || isMuteExpired(muteAllPreference)) {
            // This branch draws the unmuted state, chosen when mutedUntil is null or empty or
            // isMuteExpired reports the mute as past; otherwise the else branch shows the muted
            // state with getMutedDescription text.
            binding.muteAllNotifications.isChecked = false
            binding.muteAllNotificationsBackground.setColorFilter(ContextCompat.getColor(requireContext(), R.color.background_grey), android.graphics.PorterDuff.Mode.SRC_IN)
            binding.muteAllNotificationsIcon.setImageResource(R.drawable.ic_mute_on_outline)
            binding.muteAllNotificationsIcon.clearColorFilter()
            binding.mutedDescription.visibility = View.GONE
            binding.muteAllNotificationsLabel.setText(R.string.mute_notifications)
        } else {
            binding.muteAllNotifications.isChecked = true
            binding.muteAllNotificationsBackground.setColorFilter(ContextCompat.getColor(requireContext(), R.color.background), android.graphics.PorterDuff.Mode.SRC_IN)
            binding.muteAllNotificationsIcon.setImageResource(R.drawable.ic_mute_off_solid)
            binding.muteAllNotificationsIcon.setColorFilter(ContextCompat.getColor(requireContext(), R.color.white), android.graphics.PorterDuff.Mode.SRC_IN)
            binding.mutedDescription.visibility = View.VISIBLE
            binding.mutedDescription.text = muteAllPreference.getMutedDescription(requireContext())
            binding.muteAllNotificationsLabel.setText(R.string.muted_notifications)
        }

        //Setup action
        binding.muteAllNotificationsContainer.setOnClickListener {
            // Reads the switch at tap time rather than a captured flag; checked means muted, so a
            // tap sends the unmute value, while unchecked opens the mute sheet.
            if (binding.muteAllNotifications.isChecked) {
                val newValue = (muteAllOptions?.first() as Double).toInt()
                viewModel.setNotificationsPreference(
                    muteAllPreference.pk,
                    newValue
                )

                Analytics.with(requireContext()).track(
                    TrackNotification.onNotificationSettingsUpdated(
                        sharedPreferences.ownProfile,
                        muteAllPreference,
                        newValue
                    )
                )


            } else {
                showMuteNotificationsDialog(muteAllPreference)
            }
        }
    }

    private fun showMuteNotificationsDialog(notificationPreference: NotificationsPreference) {
        // The sheet's number is mapped to options[number + 1], skipping row 0, which holds the
        // unmute value: number 0 sends the first element of options[1].
        val bottomSheet = MuteNotificationsBottomSheetFragment(
            customTitle = notificationPreference.description
        ) { number, mutedUntilDateTime ->
            val optionValue =
                (notificationPreference.options?.get( number + 1)?.first() as Double).toInt()
            Analytics.with(requireContext()).track(
                TrackNotification.onNotificationSettingsUpdated(
                    sharedPreferences.ownProfile,
                    notificationPreference,
                    optionValue
                )
            )
            // Unlike setNotificationsPreference, this call also carries the mutedUntil time chosen
            // in the sheet.
            viewModel.muteNotifications(
                notificationSettingsPk = notificationPreference.pk,
                value = optionValue,
                mutedUntil = mutedUntilDateTime
            )
        }
        bottomSheet.show(parentFragmentManager, bottomSheet.tag)
    }

    /**
     * Inline categories are left out of the list, so onCategoryClicked never sees mute_all or
     * delivery_method.
     */
    private fun onCategoriesReceived(categories: List<PreferencesCategory>) {
        val preferencesCategoryList = ArrayList<PreferencesCategory>()
        for (category in categories) {
            when (category.uid) {
                MUTE_ALL -> {
                    //Handle Mute all preferences
                    viewModel.getNotificationPreference(category)
                }
                DELIVERY_METHOD -> {
                    //Handle delivery method preferences
                    viewModel.getNotificationPreference(category)
                }
                else -> preferencesCategoryList.add(category)
            }
        }
        // Each time categories arrive, a new adapter replaces the old one instead of updating it.
        val adapter =
            PreferenceCategoryAdapter(
                onItemClicked = { category ->
                    onCategoryClicked(category)
                }
            )
        adapter.updateList(preferencesCategoryList, true)
        binding.preferencesCategoriesList.adapter = adapter
    }

    /**
     * Any uid not matched here, including an empty one, goes to the generic edit screen.
     */
    private fun onCategoryClicked(category: PreferencesCategory) {
        when (category.uid) {
            YOUR_MEMBERSHIPS -> {
                navigateToMembershipsNotifications(category)
            }
            MESSAGES -> {
                navigateToMessagesNotifications(category)
            }
            ESSENTIAL -> {
                navigateToEssentialNotifications(category)
            }
            else -> {
                navigateToEditPreferenceCategory(category)
            }
        }
    }

    /**
     * The four navigate helpers differ only in their action id; each puts the whole category in
     * the Bundle under PREF_CATEGORY.
     */
    private fun navigateToEssentialNotifications(category: PreferencesCategory) {
        val bundle = Bundle()
        bundle.putSerializable(PREF_CATEGORY, category)
        findNavController().navigate(
            R.id.action_notificationsSettingsFragment_to_essentialSettingsFragment,
            bundle
        )
    }

    private fun navigateToEditPreferenceCategory(category: PreferencesCategory) {
        val bundle = Bundle()
        bundle.putSerializable(PREF_CATEGORY, category)
        findNavController().navigate(
            R.id.action_notificationsSettingsFragment_to_editPreferenceCategoryFragment,
            bundle
        )
    }

    private fun navigateToMessagesNotifications(category: PreferencesCategory) {
        val bundle = Bundle()
        bundle.putSerializable(PREF_CATEGORY, category)
        findNavController().navigate(
            R.id.action_notificationsSettingsFragment_to_messagesSettingsFragment,
            bundle
        )
    }

    private fun navigateToMembershipsNotifications(category: PreferencesCategory) {
        val bundle = Bundle()
        bundle.putSerializable(PREF_CATEGORY, category)
        findNavController().navigate(
            R.id.action_notificationsSettingsFragment_to_membershipsSettingsFragment,
            bundle
        )
    }

    /**
     * Tutorial names are passed as plain strings, one for each tooltip card.
     */
    private fun trackTutorialDismissed(tutorial: String) {
        Analytics.with(requireContext())
            .track(
                TrackNudge.onTutorialDismissed(
                    profile = sharedPreferences.ownProfile,
                    tutorial = tutorial
                )
            )
    }
}
