package com.dorralia.raftr.main.ui

import android.animation.ObjectAnimator
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.ProgressBar
import androidx.core.content.ContextCompat
import androidx.navigation.fragment.NavHostFragment
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.api.entities.profile.Community
import com.dorralia.raftr.base.BaseActivityKt
import com.dorralia.raftr.common.extensions.getCurrentFragment
import com.dorralia.raftr.databinding.ActivityMainBinding
import com.dorralia.raftr.databinding.TooltipHomeTourSkippedBinding
import com.dorralia.raftr.events.home.NavigationCreateClickedEvent
import com.dorralia.raftr.explore.ExploreFragment
import com.dorralia.raftr.fragments.EventsFragment
import com.dorralia.raftr.fragments.InvitedByBottomSheetFragment
import com.dorralia.raftr.fragments.PostsFragment
import com.dorralia.raftr.home.ui.HomeFragment
import com.dorralia.raftr.importantnudge.AlertMessageBottomSheetFragment
import com.dorralia.raftr.importantnudge.model.AlertMessage
import com.dorralia.raftr.utils.IntentUtils
import com.dorralia.raftr.utils.ViewUtils
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView
import uk.co.deanwild.materialshowcaseview.ShowcaseTooltip

class MainActivity : BaseActivityKt() {

    private lateinit var binding: ActivityMainBinding
    private lateinit var navHostFragment: NavHostFragment

    private var deleteCommunityCallback: Runnable? = null

    private fun analyzeIntent() {
        // With no "home_navigation" extra the default is 1, which matches no branch, so nothing in
        // this switch runs.
        when (intent.getIntExtra("home_navigation", 1)) {
            0 -> {
                binding.bottomNavigationView.selectedItemId = R.id.postsFragment
            }
            12 -> {
                showWaitOverlay()
                // Case 12 expects a Community under "community" and the deleted community's name
                // under "communityName".
                val communityToSetActiveFromNotification = intent.getSerializableExtra("community") as Community
                // This has to be saved before getCommunityToSetActive is called, so that
                // previousCommunity still holds the community that was active before the switch.
                viewModel.previousCommunity = profile.activeCommunity
                viewModel.getCommunityToSetActive(communityToSetActiveFromNotification)
                val communityName = intent.getStringExtra("communityName")
                showDeletedCommunitySnackBar(communityName)
            }
            7 -> {
                // The room pk falls back to 0 and the name to an empty string when the extras are
                // missing.
                val roomPk = intent.getIntExtra("room_pk", 0)
                val roomName = intent.getStringExtra("room_name") ?: ""
                navigateToGroupChat(roomPk, roomName, true)
            }
            8 -> {
                // The profile is looked up by the "user_pk" string, with an empty string when it
                // is missing.
                viewModel.getProfileById(intent.getStringExtra("user_pk") ?: "", null, "notification_message")
            }
            6 -> {
                val raftPk = intent.getIntExtra("raft_pk", 0)
                // The default is -1 when no raft feature is given.
                val raftFeatureDefault = intent.getIntExtra("raft_feature", -1)
                navigateToRaft(raftPk, raftFeatureDefault)
            }
            5 -> {
                binding.bottomNavigationView.selectedItemId = R.id.eventsFragment
            }
            9 -> {
                viewModel.unsubscribeFromEmail()
            }
            10 -> {
                navigateToNotificationSettingsFragment()
            }
            2 -> {
                bus.post(NavigationCreateClickedEvent())
            }
            11 -> {
                val invitedRoom = intent.getSerializableExtra("room") as Room?
                intent.removeExtra("room")
                if (invitedRoom != null) {
                    viewModel.invitedRoom = invitedRoom
                    val invitedByBottomSheetFragment = InvitedByBottomSheetFragment(
                        isFollowingRaft = intent.getBooleanExtra("is_following_raft", false),
                        room = invitedRoom,
                        inviterName = intent.getStringExtra("user_name") ?: ""
                    )
                    invitedByBottomSheetFragment.show(supportFragmentManager, invitedByBottomSheetFragment.tag)
                } else {
                    val invitedRaft = intent.getSerializableExtra("raft") as Raft?
                    viewModel.invitedRaft = invitedRaft
                    val invitedByBottomSheetFragment = InvitedByBottomSheetFragment(
                        invitedRaft,
                        inviterName = intent.getStringExtra("user_name") ?: ""
                    )
                    invitedByBottomSheetFragment.show(supportFragmentManager, invitedByBottomSheetFragment.tag)
                }
            }
        }
        // This chain is if/else, so each call acts on only the first non-empty notification extra,
        // checked in this order.
        if (!TextUtils.isEmpty(intent.getStringExtra("notification_post"))) {
            val notificationPostPk = intent.getStringExtra("notification_post")
            val itemId = intent.getStringExtra("item_id")
            val taskId = intent.getStringExtra("task_id")
            // The extras are cleared before the fetch so the same post notification is not handled
            // twice if this method runs again.
            intent.removeExtra("notification_post")
            intent.removeExtra("item_id")
            intent.removeExtra("task_id")
            if (notificationPostPk != null) {
                viewModel.getPostForNotification(notificationPostPk, intent.getBooleanExtra("check_in", false), intent.getBooleanExtra("auto_check_out", false), itemId, taskId)
            }
        } else if (!TextUtils.isEmpty(intent.getStringExtra("notification_raft"))) {
            // The raft id arrives as a string, for example "42" becomes 42, and 0 is used when it
            // is absent.
            val notificationRaftId = intent.getStringExtra("notification_raft")?.toInt() ?: 0
            intent.removeExtra("notification_raft")
            navHostFragment.getCurrentFragment { currentFragment ->
                when (currentFragment) {
                    is HomeFragment -> currentFragment.navigateToRaft(notificationRaftId)
                    is ExploreFragment -> currentFragment.navigateToRaft(notificationRaftId)
                    is EventsFragment -> currentFragment.navigateToRaft(notificationRaftId)
                    is PostsFragment -> currentFragment.navigateToRaft(notificationRaftId)
                }
            }
        } else if (!TextUtils.isEmpty(intent.getStringExtra("notification_profile"))) {
            viewModel.getProfileById(intent.getStringExtra("notification_profile") ?: "", null, "notification_profile")
            intent.removeExtra("notification_profile")
        } else if (!TextUtils.isEmpty(intent.getStringExtra("notification_message"))) {
            viewModel.getProfileById(
                intent.getStringExtra("notification_message") ?: "",
                intent.getIntExtra("notification_message_pk", 0),
                "notification_message"
            )
            intent.removeExtra("notification_message")
        } else if (!TextUtils.isEmpty(intent.getStringExtra("notification_message_room"))) {
            viewModel.getChatRoom(
                intent.getStringExtra("notification_message_room") ?: "",
                intent.getIntExtra("notification_message_pk", 0)
            )
            intent.removeExtra("notification_message_room")
        } else if (!TextUtils.isEmpty(intent.getStringExtra("notifications_request_room"))) {
            val requestRoom = intent.getStringExtra("notifications_request_room")
            intent.removeExtra("notifications_request_room")
            navHostFragment.getCurrentFragment { currentFragment ->
                when (currentFragment) {
                    is HomeFragment -> currentFragment.navigateToChannelRequestsFragment(requestRoom, 0)
                    is ExploreFragment -> currentFragment.navigateToChannelRequestsFragment(requestRoom, 0)
                    is EventsFragment -> currentFragment.navigateToChannelRequestsFragment(requestRoom, 0)
                    is PostsFragment -> currentFragment.navigateToChannelRequestsFragment(requestRoom, 0)
                }
            }
        } else if (!TextUtils.isEmpty(intent.getStringExtra("notification_suggestion_room"))) {
            // Unlike the branches above, this extra is read and removed inside the callback, so it
            // stays on the intent until the callback runs.
            navHostFragment.getCurrentFragment { currentFragment ->
                val suggestionRoom = intent.getStringExtra("notification_suggestion_room")
                intent.removeExtra("notification_suggestion_room")
                when (currentFragment) {
                    is HomeFragment -> currentFragment.navigateToChannelRequestsFragment(suggestionRoom, 1)
                    is ExploreFragment -> currentFragment.navigateToChannelRequestsFragment(suggestionRoom, 1)
                    is EventsFragment -> currentFragment.navigateToChannelRequestsFragment(suggestionRoom, 1)
                    is PostsFragment -> currentFragment.navigateToChannelRequestsFragment(suggestionRoom, 1)
                }
            }
        }
        // This check is separate from the chain above and runs on every call, whichever branch was
        // taken.
        if (intent.getBooleanExtra("not_community_member", false)) {
            intent.removeExtra("not_community_member")
            ViewUtils.makeAlertDialog(this, R.string.nothing_to_see_here, R.string.raft_from_another_community, R.string.ok, null).show()
        }
    }

    /**
     * This shows the in-layout snack bar with a progress bar that fills over six seconds, then
     * posts deleteCommunityCallback.
     */
    private fun showDeletedCommunitySnackBar(communityName: String?) {
        val handler = Handler(Looper.getMainLooper())
        // The bar is reset to 0 so the animation always runs from empty to 1000.
        binding.snackBar.progressBar.progress = 0
        binding.snackBar.root.clipToOutline = true
        binding.snackBar.message.text = getString(R.string.deleted_account_alert, communityName)
        binding.snackBar.actionButton.visibility = View.GONE
        binding.snackBar.root.visibility = View.VISIBLE
        getAnimationForProgressBar(binding.snackBar.progressBar).start()
        // The 6000 ms delay matches the progress animation's duration, so the bar finishes filling
        // when the callback fires. Keep the two values in step.
        handler.postDelayed(deleteCommunityCallback, 6000)
    }

    private fun getAnimationForProgressBar(progressBar: ProgressBar): ObjectAnimator {
        // The animation starts at the bar's current progress and ends at 1000.
        val animation: ObjectAnimator = ObjectAnimator.ofInt(progressBar, "progress", 1000)
        animation.duration = 6000
        // With this interpolator the bar fills quickly at first and then slows toward the end.
        animation.interpolator = DecelerateInterpolator()
        return animation
    }

    private fun navigateToNotificationSettingsFragment() {
        navHostFragment.getCurrentFragment { currentFragment ->
            (currentFragment as? HomeFragment)?.navigateToNotificationSettingsFragment()
        }
    }

    private fun setupUi() {
        // One colour list is used for both text and icons so that they change state together.
        val colorStateList = getColorStateList()
        binding.bottomNavigationView.itemTextColor = colorStateList
        binding.bottomNavigationView.itemIconTintList = colorStateList
    }

    /**
     * Each MainState is forwarded to its own handler, carrying only the fields that handler needs.
     */
    internal fun handleMainState(mainState: MainState) {
        when (mainState) {
            is MainState.OnUpdatedProfile -> onUpdatedProfile(mainState.profile, mainState.refreshContent)
            is MainState.OnFetchMyRafts -> onFetchMyRafts(mainState.rafts)
            is MainState.OnShare -> onShare(mainState.post)
            is MainState.OnDeletePostSuccess -> onDeletePostSuccess(mainState.post)
            is MainState.OnDeletePostFailed -> onDeletePostFailed(mainState.error)
            is MainState.OnGetProfileError -> onCreateProfileActivityCallError(mainState.error)
            is MainState.OnCreateProfileActivityCall -> onCreateProfileActivityCall(mainState.profile)
            is MainState.OnGetProfile -> onGetProfile(mainState.profile, mainState.event)
            is MainState.OnFetchNonMembersRafts -> onFetchNonMembersRafts(mainState.hasNonMembersRafts)
            is MainState.OnChangeActiveCommunity -> onActiveCommunityChanged()
            is MainState.OnPostUpdated -> onPostUpdated(mainState.post)
            is MainState.OnPostUpdatedForNotifications -> onPostUpdatedForNotifications(mainState.post, mainState.event)
            is MainState.OnPostUpdatedForNotificationsFailed -> onPostUpdatedForNotificationsFailed()
            is MainState.OnPostFetchedFromNotifications -> onPostFetchedFromNotifications(mainState.postId, mainState.isCheckIn, mainState.isCheckOut, mainState.itemId, mainState.taskId)
            is MainState.OnTooltipFetched -> onTooltipFetched(mainState.tooltip)
            is MainState.OnNudgesFetched -> onNudgesFetched(mainState.nudges)
            is MainState.OnAppConnectionsFetched -> onAppConnectionsFetched(mainState.appConnections)
            is MainState.OnAlertMessagesFetched -> onAlertMessagesFetched(mainState.alertMessages)
        }
    }

    private fun onAlertMessagesFetched(alertMessages: List<AlertMessage>) {
        if (alertMessages.isNotEmpty()) {
            val alertMessageBottomSheetFragment = AlertMessageBottomSheetFragment.newInstance(
                alertMessages as ArrayList<AlertMessage>,
                { alertMessage -> openAlertMessageAction(alertMessage) },
                { onDismissAlertMessages() })
            alertMessageBottomSheetFragment.show(supportFragmentManager, alertMessageBottomSheetFragment.tag)
        }
        // Every alert is marked read as soon as the sheet is shown, without waiting for it to be
        // dismissed. An empty list marks nothing.
        alertMessages.forEach { alertMessage -> viewModel.markAlertAsRead(alertMessage) }
    }

    private fun onDismissAlertMessages() {
        // The notifications button is highlighted only after the alert sheet is dismissed.
        val builder = MaterialShowcaseView.Builder(this)
            .withCircleShape()
            .setMaskColour(ContextCompat.getColor(this, R.color.black_50))
            .setTarget(notificationsButtonView)

        val tooltip = getAlertMessagesTooltip(builder)
        builder.setToolTip(tooltip).build().show(this)
    }

    private val notificationsButtonView: View?
        get() {
            // This is non-null only when getCurrentFragment runs its callback before returning and
            // the current fragment is a HomeFragment. Otherwise the showcase target is null.
            var notificationsButtonView: View? = null
            navHostFragment.getCurrentFragment { currentFragment ->
                if (currentFragment is HomeFragment) {
                    notificationsButtonView = currentFragment.notificationsButtonView
                }
            }
            return notificationsButtonView
        }

    private fun getAlertMessagesTooltip(showcaseViewBuilder: MaterialShowcaseView.Builder): ShowcaseTooltip {
        val tooltipView = TooltipHomeTourSkippedBinding.inflate(LayoutInflater.from(this), null, false)
        tooltipView.tooltipTitle.text = getString(R.string.you_wont_miss_a_thing)
        tooltipView.tooltipDescription.text = getString(R.string.alert_messages_tooltip)
        tooltipView.tooltipClose.setOnClickListener { showcaseViewBuilder.build().hide() }
        return ShowcaseTooltip.build(this).customView(tooltipView.root)
    }

    private fun openAlertMessageAction(alertMessage: AlertMessage) {
        // A missing link is passed on as an empty string.
        startActivity(IntentUtils.getUrlIntent(alertMessage.link ?: ""))
    }
}
