package com.dorralia.raftr.main.ui

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.navigation.fragment.NavHostFragment
import com.squareup.otto.Subscribe
import com.dorralia.raftr.R
import com.dorralia.raftr.RaftrApplication
import com.dorralia.raftr.activities.ChannelSettingsTutorialFinishedEvent
import com.dorralia.raftr.analytics.Analytics
import com.dorralia.raftr.analytics.Track
import com.dorralia.raftr.analytics.events.TrackEvents
import com.dorralia.raftr.analytics.posts.TrackPosts
import com.dorralia.raftr.api.entities.Notification
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.TooltipData
import com.dorralia.raftr.base.BaseActivityKt
import com.dorralia.raftr.channel.ui.RaftChannelFragment
import com.dorralia.raftr.common.extensions.getCurrentFragment
import com.dorralia.raftr.databinding.ActivityMainBinding
import com.dorralia.raftr.databinding.EventActionBarBinding
import com.dorralia.raftr.events.ExploreNotificationClicked
import com.dorralia.raftr.events.InterestedClicked
import com.dorralia.raftr.events.InterestedDetailClicked
import com.dorralia.raftr.events.NotificationsScreenClicked
import com.dorralia.raftr.events.SendInterestSuccessEvent
import com.dorralia.raftr.events.explore.InterestEventCardClickedEvent
import com.dorralia.raftr.events.explore.InterestEventCardSuccessEvent
import com.dorralia.raftr.events.explore.InterestEventOwnerEvent
import com.dorralia.raftr.events.posts.RefreshHomePostsEvent
import com.dorralia.raftr.eventsfeed.SavedInterestBottomSheetFragment
import com.dorralia.raftr.explore.BadgesNudgeClickEvent
import com.dorralia.raftr.explore.BadgesNudgeViewedEvent
import com.dorralia.raftr.explore.ChannelSettingsNudgeClickEvent
import com.dorralia.raftr.explore.ChannelSettingsNudgeViewedEvent
import com.dorralia.raftr.explore.CommunitySwitcherNudgeClickEvent
import com.dorralia.raftr.explore.CommunitySwitcherNudgeViewedEvent
import com.dorralia.raftr.explore.EventInterestNudgeClickEvent
import com.dorralia.raftr.explore.EventInterestNudgeViewedEvent
import com.dorralia.raftr.explore.NotificationsNudgeClickEvent
import com.dorralia.raftr.explore.NotificationsNudgeViewedEvent
import com.dorralia.raftr.explore.PendingDMInviteNudgeClickEvent
import com.dorralia.raftr.explore.PendingDMInviteNudgeViewedEvent
import com.dorralia.raftr.fragments.EventsFragment
import com.dorralia.raftr.fragments.RaftPostsFragment
import com.dorralia.raftr.home.ui.HomeFragment
import com.dorralia.raftr.importantnudge.AlertMessageBottomSheetFragment
import com.dorralia.raftr.importantnudge.model.AlertMessage
import com.dorralia.raftr.userevent.model.UserEvents
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.IntentHelper
import com.dorralia.raftr.utils.NotificationMatcher
import com.dorralia.raftr.utils.ThemeUtils
import com.dorralia.raftr.utils.ViewUtils
import com.dorralia.raftr.utils.setUpEventInterests
import com.dorralia.raftr.views.UserInteractionBottomSheetFragment

/**
 * Receives Otto bus events posted by its screens and applies them to whichever fragment the nav
 * host shows.
 */
class MainActivity : BaseActivityKt() {

    private lateinit var navHostFragment: NavHostFragment
    private lateinit var binding: ActivityMainBinding

    fun showAlertMessageDialogForNotification(notification: Notification) {
        // The notification's url is used as the alert image, and title and message come from its
        // HTML body.
        val imageUrl = notification.url
        val strings = notification.extractStringsFromHtml()
        val bottomSheetDialog = AlertMessageBottomSheetFragment.newInstance(
            AlertMessage(
                "",
                strings.title,
                strings.message,
                imageUrl
            )
        ) { alertMessage: AlertMessage ->
            openAlertMessageAction(alertMessage)
        }
        // A fragment has no tag before it is added, so this tag is null and the sheet is added
        // without one.
        bottomSheetDialog.show(supportFragmentManager, bottomSheetDialog.tag)
    }

    private fun trackNotificationReceived(type: NotificationMatcher.Type, notification: Notification) {
        // Without an active community, empty strings are sent for the demographic and community
        // name.
        val profile = sharedPreferences.getOwnProfile()
        val track = Track.notificationOpenedTrack(
            profile.activeCommunity?.demographic?.name ?: "",
            profile.activeCommunity?.name ?: "",
            profile.analyticsId,
            type.toString(),
            notification,
            null,
            null
        )
        Analytics.with(RaftrApplication.getRaftrApplication())
            .track(track)
        // Besides analytics, the receipt is also reported as a user event through the view model.
        viewModel.sendUserEvent(UserEvents.NOTIFICATION_RECEIVED.event)
    }

    @Subscribe
    fun onExploreNotificationClicked(event: ExploreNotificationClicked) {
        // Selecting the home item moves the bottom navigation to the home screen.
        binding.bottomNavigationView.selectedItemId = R.id.homeFragment
    }

    @Subscribe
    fun onReactClicked(event: ReactToPostEvent) {
        // The reaction is tracked before the view model sends it, so tracking happens even if the
        // request later fails.
        trackPostReacted(event.post, event.emoji)
        viewModel.reactToPost(event.post, event.emoji, event.callbackReacted)
    }

    @Subscribe
    fun onUnLikeClicked(event: RemovePostReactionEvent) {
        viewModel.removePostReaction(event.post, event.group, event.callbackReacted)
    }

    @Subscribe
    fun onOwnInterestClicked(event: InterestEventOwnerEvent) {
        ViewUtils.makeAlertDialog(
            this@MainActivity,
            R.string.event_owner_title,
            R.string.event_owner_interest,
            R.string.ok
        ) { dialog, _ -> dialog.dismiss() }.show()
    }

    @Subscribe
    fun onInterestedEventCardClicked(event: InterestEventCardClickedEvent) {
        viewModel.onInterestedCardClicked(event, true)
    }

    @Subscribe
    fun onInterestedEventCardSuccess(event: InterestEventCardSuccessEvent) {
        // The RSVP screen opens only while posts of a raft are on screen and the event carries a
        // post.
        navHostFragment.getCurrentFragment { fragment ->
            if (fragment is RaftPostsFragment) {
                if (event.post != null) {
                    IntentHelper.openRsvpPostActivity(
                        this,
                        event.post
                            .raftName,
                        event.post.raft,
                        event.post
                    )
                }
            }
        }
    }

    @Subscribe
    fun onInterestedClicked(event: InterestedClicked) {
        viewModel.onInterestedClicked(event)
    }

    /*
    * Updates the interest views depending on the current fragment.
    */
    @Subscribe
    fun onSendInterestSuccessEvent(event: SendInterestSuccessEvent) {
        // Only these fragment types refresh their interest views. Any other current fragment
        // leaves the views untouched.
        navHostFragment.getCurrentFragment { currentFragment ->
            when (currentFragment) {
                is RaftChannelFragment -> {
                    updateInterestedView(
                        event.view,
                        event.postObj,
                        sharedPreferences.getOwnProfile()
                    )
                }

                is EventsFragment -> {
                    updateEventInterest(
                        event.postObj,
                        sharedPreferences.getOwnProfile(),
                        event.actionBar
                    )
                    // From My Schedule the list reloads at once and no sheet is shown.
                    if (event.fromMySchedule) {
                        currentFragment.reloadEvents(RefreshHomePostsEvent())
                    } else {
                        // Outside My Schedule, the saved-interest sheet appears one second later
                        // on the main thread. The events reload is handed to the sheet as its
                        // callback rather than run here.
                        val handler = Handler(Looper.getMainLooper())
                        handler.postDelayed(
                            {
                                SavedInterestBottomSheetFragment {
                                    currentFragment.reloadEvents(RefreshHomePostsEvent())
                                }
                                    .show(
                                        supportFragmentManager,
                                        "savedInterestBottomSheetFragment"
                                    )
                            },
                            1000
                        )
                    }
                }

                is HomeFragment, is RaftPostsFragment -> {
                    updateEventInterest(
                        event.postObj,
                        sharedPreferences.getOwnProfile(),
                        event.actionBar
                    )
                }
            }
        }
        // Tracking runs whatever fragment is current, as long as the event carries a post.
        event.postObj?.let { post -> trackEventInterested(post) }
    }

    private fun updateEventInterest(
        post: Post?,
        ownProfile: Profile?,
        eventsActionBar: EventActionBarBinding?
    ) {
        // Any missing piece skips the interest setup silently.
        if (post == null || ownProfile == null || eventsActionBar == null) {
            return // no need to call setup interest
        }
        setUpEventInterests(post, profile, eventsActionBar)
    }

    private fun updateInterestedView(mView: View?, post: Post?, profile: Profile?) {
        // Without a view, post or profile there is nothing to update, so nothing changes.
        if (mView == null || post == null || profile == null) {
            return
        }

        val image = mView.findViewById<ImageView>(R.id.post_event_interested_icon)
        val text = mView.findViewById<TextView>(R.id.post_event_interested_text)

        // A post that is no longer the user's interest gets the outline icon and one less in its
        // count. Otherwise it gets the tinted solid icon and one more.
        if (!post.interest.isMyInterest) {
            image.setImageDrawable(
                ContextCompat.getDrawable(
                    this@MainActivity,
                    R.drawable.icon_interested
                )
            )
            text.setTextColor(
                ContextCompat.getColor(
                    this@MainActivity,
                    R.color.dark_grey
                )
            )
            try {
                // get int value of text and then subtract one from it and if there is more than one person,
                // set text, else set text to interested
                val tempStr = text.text.toString()
                // The count is read from the text before the first space, e.g. "3 Interested"
                // gives 3 and becomes 2. If the text has no space, indexOf returns -1, substring
                // throws, and the catch below leaves the label as it was.
                val intVal = tempStr.substring(0, tempStr.indexOf(" ")).toInt()
                val newInt = intVal - 1
                // A count that reaches zero, e.g. "1 Interested", falls back to the plain label,
                // which is also made non-clickable.
                if (newInt <= 0) {
                    text.text = getString(R.string.interested)
                    text.isClickable = false
                } else {
                    text.text = getString(R.string.interested_count, newInt)
                }
            } catch (oobe: StringIndexOutOfBoundsException) {}
        } else {
            var unwrappedDrawable: Drawable? = ContextCompat.getDrawable(
                this,
                R.drawable.ic_interested_solid
            )
            ThemeUtils.tintResource(unwrappedDrawable, ColorHelper.secondaryColor)
            image.setImageDrawable(unwrappedDrawable)
            text.setTextColor(Color.parseColor(ColorHelper.secondaryColor))
            // The plain label means nobody was counted yet, so the first interest shows a count of
            // 1 instead of parsing a number.
            if (text.text == getString(R.string.interested)) {
                text.text = getString(R.string.interested_count, 1)
            } else {
                val interestedText = text.text.toString()
                // We have to check if we have a dynamic interestText vs static of just (Interested)
                when (interestedText.matches(Regex(".*\\d+.*"))) {
                    true -> {
                        // Incrementing the interested invited texts
                        var tempStr: String = text.text.toString()
                        var intVal: Int = tempStr.substring(0, tempStr.indexOf(" ")).toInt()
                        text.text = getString(R.string.interested_count, ++intVal)
                    }
                    false -> {
                        // Do nothing
                    }
                }
            }
        }
    }

    private fun trackEventInterested(post: Post) {
        Analytics.with(this).track(
            TrackEvents.onEventInterested(
                sharedPreferences.getOwnProfile(),
                post,
                eventName = "Event Create"
            )
        )
        // The interest is also reported as a user event, alongside the analytics event above.
        viewModel.sendUserEvent(UserEvents.EVENT_INTERESTED.event)
    }

    private fun trackPostReacted(post: Post, reaction: String) {
        Analytics.with(this).track(
            TrackPosts.onPostReacted(
                sharedPreferences.getOwnProfile(),
                post,
                reaction
            )
        )
    }

    @Subscribe
    fun onInterestedDetailClicked(event: InterestedDetailClicked) {

        val bottomSheet = UserInteractionBottomSheetFragment(
            this@MainActivity,
            sharedPreferences.getOwnProfile(),
            "",
            if (event.post.raft != null) "interest_mode" else "interested_and_invited_mode",
            event.post.pk.toInt(),
            event.post
        ) {
            // After the sheet's callback, only a current channel fragment refetches its posts.
            navHostFragment.getCurrentFragment { fragment ->
                if (fragment is RaftChannelFragment) {
                    fragment.fetchPosts()
                }
            }
        }
        bottomSheet.show(supportFragmentManager, bottomSheet.tag)
    }

    /***
     * Marks the notification tooltips as unviewed and tracks that the notifications list was viewed
     */

    @Subscribe
    fun onNotificationsScreenClicked(event: NotificationsScreenClicked) {
        // The list is created on first use. Each call appends both tooltips again and does not
        // check for entries already present.
        if (profile.unviewedTooltips == null) {
            profile.unviewedTooltips = ArrayList()
        }
        profile.unviewedTooltips.add(TooltipData.DELIVERY_SETTINGS.pk)
        profile.unviewedTooltips.add(TooltipData.YOUR_NOTIFICATIONS.pk)
        // The viewed event is tracked only when there is an active community, since its
        // demographic and name are read directly.
        if (profile.activeCommunity != null) {
            val track = Track.createNotificationsListViewedTrack(
                profile.activeCommunity.demographic.name,
                profile.activeCommunity.name,
                profile.analyticsId
            )
            Analytics.with(RaftrApplication.getRaftrApplication())
                .track(track)
        }
        navHostFragment.getCurrentFragment { fragment ->
            if (fragment is RaftChannelFragment) {
                fragment.updateNotificationsTutorial()
            }
        }
    }

    /***
     * Marks the chat nudge tooltip as unviewed once the channel settings tutorial is finished
     */

    @Subscribe
    fun onChannelSettingsTutorialFinished(event: ChannelSettingsTutorialFinishedEvent) {
        // The tooltip list is created on first use. CHAT_NUDGE is appended on every call without
        // checking for a duplicate.
        if (profile.unviewedTooltips == null) {
            profile.unviewedTooltips = ArrayList()
        }
        profile.unviewedTooltips.add(TooltipData.CHAT_NUDGE.pk)
        navHostFragment.getCurrentFragment { fragment ->
            if (fragment is RaftChannelFragment) {
                fragment.updateChannelSettingsTutorial()
            }
        }
    }

    @Subscribe
    fun onNotificationsNudgeClicked(event: NotificationsNudgeViewedEvent) {
        trackNudgeViewed(event.nudge)
    }

    /**
     * Otto picks a handler by its parameter type, so handlers that share a name still receive
     * different events. Viewed events only track, and click events mark the nudge viewed.
     */
    @Subscribe
    fun onNotificationsNudgeClicked(event: NotificationsNudgeClickEvent) {
        markNudgeAsViewed(event.nudge)
        // Clicking this nudge marks it viewed and also starts the notifications tutorial.
        startNotificationsTutorial()
    }

    @Subscribe
    fun onChannelSettingsNudgeViewed(event: ChannelSettingsNudgeViewedEvent) {
        trackNudgeViewed(event.nudge)
    }

    @Subscribe
    fun onChannelSettingsNudgeClicked(event: ChannelSettingsNudgeClickEvent) {
        markNudgeAsViewed(event.nudge)
        // Clicking this nudge marks it viewed and also starts the channel settings tutorial.
        startChannelSettingsTutorial()
    }

    @Subscribe
    fun onEventInterestNudgeClicked(event: EventInterestNudgeViewedEvent) {
        trackNudgeViewed(event.nudge)
    }

    @Subscribe
    fun onEventInterestNudgeClicked(event: EventInterestNudgeClickEvent) {
        markNudgeAsViewed(event.nudge)
    }

    @Subscribe
    fun onBadgesNudgeClicked(event: BadgesNudgeViewedEvent) {
        trackNudgeViewed(event.nudge)
    }

    @Subscribe
    fun onBadgesNudgeClicked(event: BadgesNudgeClickEvent) {
        markNudgeAsViewed(event.nudge)
    }

    @Subscribe
    fun onCommunitySwitcherNudgeClicked(event: CommunitySwitcherNudgeViewedEvent) {
        trackNudgeViewed(event.nudge)
    }

    @Subscribe
    fun onCommunitySwitcherNudgeClicked(event: CommunitySwitcherNudgeClickEvent) {
        markNudgeAsViewed(event.nudge)
    }

    @Subscribe
    fun onPendingDMInviteNudgeClicked(event: PendingDMInviteNudgeViewedEvent) {
        trackNudgeViewed(event.nudge)
    }

    @Subscribe
    fun onPendingDMInviteNudgeClicked(event: PendingDMInviteNudgeClickEvent) {
        markNudgeAsViewed(event.nudge)
    }
}
