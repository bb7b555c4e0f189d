/*
 * Shows the notifications screen and sends the user from it to many other screens.
 * setPresenterInstance builds a NotificationsPresenter over a NotificationsModel and a
 * NotificationsView. It passes two callbacks: one reports read-status changes to analytics, and
 * the other asks the shared NotificationSettingsViewModel for a preference category. The category
 * comes back through the view model's state observer, which sends the user to a settings screen
 * chosen by the category uid and then resets the state to idle. setPresenterInstance needs the
 * binding that onCreateViewEvent creates, and onDestroyView clears both the binding and the
 * presenter.
 */
package com.dorralia.raftr.fragments

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.navigation.fragment.findNavController
import com.dorralia.raftr.R
import com.dorralia.raftr.analytics.notification.TrackNotification
import com.dorralia.raftr.api.entities.Notification
import com.dorralia.raftr.api.entities.PreferencesCategory
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.databinding.FragmentNotificationsBinding
import com.dorralia.raftr.events.NotificationClickedEvent
import com.dorralia.raftr.events.messages.RoomReceivedEvent
import com.dorralia.raftr.explore.shouldShowNotificationsNudge
import com.dorralia.raftr.main.ui.MainActivity
import com.dorralia.raftr.mvp.model.fragment.NotificationsModel
import com.dorralia.raftr.mvp.presenter.fragment.NotificationsPresenter
import com.dorralia.raftr.mvp.view.fragment.NotificationsView
import com.dorralia.raftr.notificationSettings.NotificationSettingsState
import com.dorralia.raftr.notificationSettings.NotificationSettingsViewModel
import com.dorralia.raftr.nudge.UserNudge
import com.dorralia.raftr.utils.EntityUtils
import com.dorralia.raftr.utils.NotificationMatcher
import com.dorralia.raftr.utils.StatusChoices
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class NotificationsFragment : BaseFragment() {
    /**
     * sharedViewModel gives the instance scoped to the host activity, so other fragments of that
     * activity that share it see the same settings state.
     */
    override val viewModel: NotificationSettingsViewModel by sharedViewModel()

    /**
     * Set in onCreateViewEvent and nulled in onDestroyView. Helpers that use ?. do nothing once it
     * is null, but the !! uses throw.
     */
    private var binding: FragmentNotificationsBinding? = null
    private var presenter: NotificationsPresenter? = null

    override fun onCreateViewEvent(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment framework attaches the returned root itself.
        binding = FragmentNotificationsBinding.inflate(inflater, container, false)
        return binding?.root!!
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // After this, presenter?.getOwnProfile() yields null, so navigateToProfileFragment returns
        // early for other users' profiles.
        presenter = null
        binding = null
    }

    override fun setPresenterInstance(): BaseFragmentPresenter {
        val model = NotificationsModel()
        // binding!! requires onCreateViewEvent to have run first, otherwise this throws.
        val view = NotificationsView(this, binding!!)
        val activityPresenter = activityPresenter

        // The own profile is read each time the callback fires, not when it is built. A null
        // notification passes null type name and content type to the tracker.
        val onNotificationReadStatusUpdated = {
            notification: Notification? ->
            val profile = sharedPreferences.ownProfile
            TrackNotification.onNotificationReadStatusUpdated(
                profile,
                notification?.notificationTypeName,
                notification?.contentType
            )
        }

        // Any return value is dropped. This fragment reacts to the requested category only through
        // the notificationSettingsState observer set in onViewCreated.
        val onCategoryRequested: (String) -> Unit = {
            categoryPk -> viewModel.gePreferenceCategory(categoryPk)
        }

        presenter = NotificationsPresenter(model, view, activityPresenter, onNotificationReadStatusUpdated, onCategoryRequested)

        return presenter!!
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Tied to viewLifecycleOwner, so the observer is removed when the view is destroyed.
        viewModel.notificationSettingsState.observe(viewLifecycleOwner) {
            handleNotificationSettingsState(it)
        }

        // Assumes the host is MainActivity. Any other host makes this cast throw
        // ClassCastException.
        val dashboardActivity = activity as MainActivity

        setNudgeView(dashboardActivity.nudges)

        // If setPresenterInstance has not set the presenter, initialization is silently skipped.
        presenter?.init()

        trackPageViewed()
    }

    override fun getPageName(): String = "Notifications"

    /**
     * A null nudge list is treated like a list that does not ask for the nudge. Either way the
     * settings button shows instead of the animation.
     */
    private fun setNudgeView(nudges: List<UserNudge>?) {
        when {
            nudges == null -> hideNotificationsNudge()
            shouldShowNotificationsNudge(nudges) -> showNotificationsNudge()
            else -> hideNotificationsNudge()
        }
    }

    /**
     * The animation and the settings button are kept mutually exclusive: exactly one of them is
     * visible.
     */
    private fun hideNotificationsNudge() {
        binding?.apply {
            settingsAnimationView.visibility = View.GONE
            notificationsSettings.visibility = View.VISIBLE
        }
    }

    private fun showNotificationsNudge() {
        binding?.apply {
            settingsAnimationView.visibility = View.VISIBLE
            notificationsSettings.visibility = View.GONE
        }
    }

    /**
     * Only OnCategoryReceived leads to navigation. All other states are ignored here.
     */
    private fun handleNotificationSettingsState(state: NotificationSettingsState) {
        when (state) {
            is NotificationSettingsState.OnCategoryReceived -> onCategoryReceived(state.category)
            else -> {}
        }
    }

    /**
     * Three uids have dedicated screens. Any other uid, for example a newly added category, opens
     * the generic category editor.
     */
    private fun onCategoryReceived(receivedCategory: PreferencesCategory) {
        when (receivedCategory.uid) {
            "essential" -> navigateToEssentialNotifications(receivedCategory)
            "messages" -> navigateToMessagesNotifications(receivedCategory)
            "your_memberships" -> navigateToMembershipsNotifications(receivedCategory)
            else -> navigateToEditPreferenceCategory(receivedCategory)
        }

        // Resetting the state stops the same OnCategoryReceived value from reaching an observer
        // again, for example when the view is recreated, which would navigate a second time.
        viewModel.setIdle()
    }

    private fun navigateToEssentialNotifications(category: PreferencesCategory) {
        // Each of the four settings destinations reads the category from the "category" key, so
        // PreferencesCategory must be Serializable.
        val bundle = Bundle().apply { putSerializable("category", category) }
        findNavController().navigate(
            R.id.action_notificationsFragment_to_essentialSettingsFragment,
            bundle
        )
    }

    private fun navigateToEditPreferenceCategory(category: PreferencesCategory) {
        val bundle = Bundle().apply {
            putSerializable("category", category)
        }
        findNavController().navigate(
            R.id.action_notificationsFragment_to_editPreferenceCategoryFragment,
            bundle
        )
    }

    private fun navigateToMessagesNotifications(category: PreferencesCategory) {
        val bundle = Bundle().apply { putSerializable("category", category) }
        findNavController().navigate(
            R.id.action_notificationsFragment_to_messagesSettingsFragment,
            bundle
        )
    }

    private fun navigateToMembershipsNotifications(category: PreferencesCategory) {
        val bundle = Bundle().apply { putSerializable("category", category) }

        findNavController().navigate(
            R.id.action_notificationsFragment_to_membershipsSettingsFragment,
            bundle
        )
    }

    fun navigateToPostFragment(postId: String) {
        val bundle = Bundle()
        // A String is Serializable, so the destination has to read "post_id" the same way it was
        // stored.
        bundle.putSerializable("post_id", postId)
        findNavController().navigate(
            R.id.action_notificationsFragment_to_isolatedViewFragment,
            bundle
        )
    }

    fun navigateToProfileFragment(
        profile: Profile,
        isOwnProfile: Boolean
    ) {
        // For the user's own profile, null is passed as the profile argument.
        if (isOwnProfile) {
            findNavController()
                .navigate(NotificationsFragmentDirections.actionNotificationsFragmentToUserProfileFragment(null))
        } else {
            // Returns without navigating when there is no presenter or no own profile.
            val currentProfile = presenter?.getOwnProfile() ?: return

            // Without a valid pk the directions are only built, no navigation happens
            profile.pk?.takeIf { it > 0 }
                ?: run {
                    NotificationsFragmentDirections.actionNotificationsFragmentToUserProfileFragment(
                        profile.pk.toString(),
                        currentProfile.getActiveCommunity().getPk()
                    )
                    return
                }

            // For a profile whose pk is 42, the destination gets "42" together with the pk of the
            // own profile's active community.
            findNavController()
                .navigate(
                    NotificationsFragmentDirections.actionNotificationsFragmentToUserProfileFragment(
                        profile.pk.toString(),
                        currentProfile.getActiveCommunity().getPk()
                    )
                )
        }
    }

    fun navigateToGroupChatFragment(event: RoomReceivedEvent) {

        // A room linked to a raft opens the raft channel screen. Any other room opens the group
        // chat.
        if (event.room.raft != null) {
            val bundle = Bundle()
            bundle.putInt("room_pk", event.room.pk.toInt())
            bundle.putString("room_name", event.room.name)
            bundle.putString("raft_name", event.room.raft!!.name)

            findNavController().navigate(
                R.id.action_notificationsFragment_to_raftChannelFragment,
                bundle
            )
        } else {
            val bundle = Bundle()
            bundle.putInt("room_pk", event.room.pk.toInt())
            // An empty or null room name is replaced with a name built from the member preview.
            bundle.putString(
                "room_name", if (!TextUtils.isEmpty(event.room.name))
                    event.room.name
                else
                    EntityUtils.getGroupRoomName(event.room.memberPreview)
            )

            bundle.putBoolean("room", true)
            // "message_pk" is added only when the event carries one, so the destination must
            // handle a missing key.
            if (event.messagePk != null) bundle.putInt("message_pk", event.messagePk)
            // The permission prompt is requested only when the user's rank in the room is INVITEE.
            bundle.putBoolean("show_permission", event.room.myRank == StatusChoices.INVITEE)
            findNavController().navigate(
                R.id.action_notificationsFragment_to_groupChatFragment,
                bundle
            )


        }
    }

    fun navigateToGroupChatFragment(profile: Profile, event: NotificationClickedEvent) {
        val bundle = Bundle()
        // Uses the profile pk as the room pk and throws if it is null. Here "room" is false, while
        // the group-room path sets it to true.
        bundle.putInt("room_pk", profile.pk!!)
        bundle.putString("room_name", profile.name)
        bundle.putBoolean("room", false)
        if (event.messagePk != null) bundle.putInt("message_pk", event.messagePk)
        // The permission prompt is shown only for direct message request notifications.
        bundle.putBoolean("show_permission", event.type == NotificationMatcher.Type.REGEX_MESSAGES_DIRECT_REQUEST)
        findNavController().navigate(
            R.id.action_notificationsFragment_to_groupChatFragment,
            bundle
        )
    }

    /**
     * Arguments go through the generated directions class rather than a hand-built bundle.
     */
    fun navigateToChannelRequests(roomPk: String, channelRequestsMode: Int) {
        findNavController().navigate(
            NotificationsFragmentDirections
                .actionNotificationsFragmentToChannelRequestsFragment(roomPk, channelRequestsMode)
        )
    }

    /**
     * The content pk is passed so the destination can identify which removed item to report.
     */
    fun showDeletedContent(contentPk: String) {
        findNavController()
            .navigate(
                NotificationsFragmentDirections
                    .actionNotificationsFragmentToContentRemovedFragment(contentPk)
            )
    }

    fun navigateToMyProfileFragment(communityId: Int? = null) {
        val bundle = Bundle()

        // "WELCOME_COMMUNITY" is put in the bundle only when a community id is given. The default
        // null sends an empty bundle.
        if (communityId != null) bundle.putInt("WELCOME_COMMUNITY", communityId)
        findNavController().navigate(
            R.id.action_notificationsFragment_to_myProfileFragment2,
            bundle
        )
    }

    fun navigateToRaftFrontPage(
        raftPk: Int,
        raftFeatureDefault: Int,
        showPosts: Boolean,
        showEvents: Boolean,
        notificationType: NotificationMatcher.Type
    ) {
        // The notification type enum is passed Serializable, so the front page knows which kind of
        // notification opened it.
        val bundle = Bundle()
        bundle.apply {
            putInt("raft_pk", raftPk)
            putInt("raft_feature", raftFeatureDefault)
            putBoolean("show_posts", showPosts)
            putBoolean("show_events", showEvents)
            putSerializable("notification_type", notificationType)
        }

        findNavController().navigate(
            R.id.action_notificationsFragment_to_raftFrontPageFragment,
            bundle
        )

    }

    fun navigateToNotificationsSettingsFragment() {
        // No arguments are passed; the settings screen starts from its own defaults.
        findNavController().navigate(R.id.action_notificationsFragment_to_notificationsSettingsFragment)
    }

    fun navigateToCommentsFragment(postPk: String) {
        val bundle = Bundle().apply {
            // Stored with putString, unlike "post_id" above, which is stored with putSerializable.
            putString("post_pk", postPk)
        }
        findNavController().navigate(
            R.id.action_notificationsFragment_to_commentsFragment,
            bundle
        )
    }

    fun navigateToBadgesFragment(availableBadges: Boolean = false) {
        val bundle = Bundle()
        // The availableBadges flag is stored under the "earned_badges" key.
        bundle.putBoolean("earned_badges", availableBadges)
        findNavController().navigate(R.id.action_notificationsFragment_to_isolatedBadgesFragment, bundle)
    }

    companion object {
        /**
         * Makes newInstance callable as a static method from Java. It creates the fragment with no
         * arguments bundle.
         */
        @JvmStatic
        fun newInstance(): NotificationsFragment = NotificationsFragment()
    }
}
