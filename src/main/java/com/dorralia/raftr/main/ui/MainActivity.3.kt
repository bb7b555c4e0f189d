package com.dorralia.raftr.main.ui

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.PorterDuff
import android.content.res.ColorStateList
import android.view.View
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.NavigationUI
import com.google.android.material.snackbar.Snackbar
import com.squareup.otto.Subscribe
import com.dorralia.raftr.R
import com.dorralia.raftr.RaftrApplication
import com.dorralia.raftr.analytics.Analytics
import com.dorralia.raftr.analytics.Track
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.Tooltip
import com.dorralia.raftr.base.BaseActivityKt
import com.dorralia.raftr.campusapp.AppConnection
import com.dorralia.raftr.common.extensions.getCurrentFragment
import com.dorralia.raftr.databinding.ActivityMainBinding
import com.dorralia.raftr.events.NotificationClickedEvent
import com.dorralia.raftr.events.ProfileClicked
import com.dorralia.raftr.events.createraft.CreateRaftSuccessEvent
import com.dorralia.raftr.events.home.ChangeActiveCommunitySuccessEvent
import com.dorralia.raftr.events.home.HomeBadgeChangeEvent
import com.dorralia.raftr.events.home.MarkTooltipViewedEvent
import com.dorralia.raftr.events.home.RefreshJoinedContentEvent
import com.dorralia.raftr.events.home.ShowChangedCommunityMessageEvent
import com.dorralia.raftr.events.newpost.ChangeDefaultRaft
import com.dorralia.raftr.nudge.UserNudge
import com.dorralia.raftr.postsfeed.PostsTypeFilterBottomSheetFragment
import com.dorralia.raftr.userevent.model.UserEvents
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.ViewUtils
import com.dorralia.raftr.utils.getRaftFromProfile
import com.dorralia.raftr.views.SharePostBottomSheetFragment
import timber.log.Timber

class MainActivity : BaseActivityKt() {

	private lateinit var binding: ActivityMainBinding
	private lateinit var navHostFragment:NavHostFragment

	/**
	 * Starts the home tour if the launching intent asked for it and hands the
	 * fetched nudges to the fragment currently on top of the nav host.
	 */
	private fun onNudgesFetched(nudges: List<UserNudge>?) {
		// A null list skips everything here, including the home tour the intent may have
		// requested.
		nudges?.let {

			if (intent.getBooleanExtra("start_home_tour", false)) {
				startHomeTour()
			}

			navHostFragment.getCurrentFragment(onNudgesFetchedAction(it))
		}
	}

	private fun onAppConnectionsFetched(appConnections: List<AppConnection>?) {
		appConnections?.let {
			sharedPreferences.appConnections = it
		}
	}

	private fun onTooltipFetched(tooltip: Tooltip) {
		binding.profileTooltip.root.visibility = View.VISIBLE
		// The tooltip color arrives without a leading '#'. Color.parseColor throws
		// IllegalArgumentException if the result is not a valid color string.
		binding.profileTooltip.tooltipContainer.background.setColorFilter(Color.parseColor("#" + tooltip.backgroundColor), PorterDuff.Mode.SRC_ATOP)
		binding.profileTooltip.tooltipTriangleLeft.visibility = View.GONE
		binding.profileTooltip.tooltipSeparator.visibility = View.GONE
		binding.profileTooltip.tooltipBottomSeparator.visibility = View.VISIBLE
		binding.profileTooltip.tooltipTriangleBottomRight.visibility = View.VISIBLE
		binding.profileTooltip.tooltipTriangleBottomRight.setColorFilter(Color.parseColor("#${tooltip.backgroundColor}"), PorterDuff.Mode.SRC_ATOP)
		binding.profileTooltip.tooltipTitle.text = tooltip.title
		binding.profileTooltip.tooltipText.text = tooltip.text

		binding.profileTooltip.tooltipPositiveButton.text = getString(R.string.tooltip_complete_profile)
		binding.profileTooltip.tooltipPositiveButton.setOnClickListener {
			dismissTooltip(tooltip.pk)
			// The positive button dismisses the tooltip first, then opens the user's own profile
			// with the stored profile's key, name and image URL.
			onProfileClicked(ProfileClicked(sharedPreferences.ownProfile.pk, sharedPreferences.ownProfile.name, sharedPreferences.ownProfile.profileImage.url))
		}
		binding.profileTooltip.tooltipNegativeButton.text = getString(R.string.tooltip_maybe_later)
		binding.profileTooltip.tooltipNegativeButton.setOnClickListener {
			dismissTooltip(tooltip.pk)
		}
	}

	private fun dismissTooltip(tooltipId: Int) {
		// Marking the tooltip viewed goes through the same handler as the bus event, so both paths
		// behave alike.
		onMarkTooltipViewed(MarkTooltipViewedEvent(tooltipId))
		binding.profileTooltip.root.visibility = View.GONE
	}

	private fun onPostUpdated(post: Post) {
		navHostFragment.getCurrentFragment(onPostUpdatedAction(post))
	}

	private fun onPostUpdatedForNotifications(post: Post, event: NotificationClickedEvent) {
		// Track Notification opened
		if (profile.activeCommunity != null) {
			val track = Track.notificationOpenedTrack(
				profile.activeCommunity.demographic.name,
				profile.activeCommunity.name,
				profile.analyticsId,
				event.type.toString(),
				event.notification,
				post.topicsNames,
				post.raft?.solutionsNames)

			Analytics.with(RaftrApplication.raftrApplication).track(track)
		}

		viewModel.sendUserEvent(UserEvents.NOTIFICATION_RECEIVED.event)
		navHostFragment.getCurrentFragment(onPostUpdatedForNotificationsAction(event))
	}

	private fun onPostUpdatedForNotificationsFailed() {
		ViewUtils.makeAlertDialog(this, R.string.something_went_wrong, R.string.content_already_deleted, R.string.try_again, DialogInterface.OnClickListener { dialog, _ ->
			dialog.dismiss()
		}).show()
	}

	private fun onPostFetchedFromNotifications(postId: String, isCheckIn: Boolean, isCheckOut: Boolean, itemId: String, taskId: String) {
		navigateToPost(postId, isCheckIn, isCheckOut, itemId, taskId)
	}

	@SuppressLint("WrongConstant")
	private fun onFetchNonMembersRafts(hasNonMembersRafts: Boolean) {
	    sharedPreferences.hasNonMemberRafts = hasNonMembersRafts
	}

	private fun onGetProfile(profile: Profile, event: NotificationClickedEvent) {
		navHostFragment.getCurrentFragment(onGetProfileAction(profile, event))
	}

	private fun onCreateProfileActivityCall(profile: Profile) {
		navHostFragment.getCurrentFragment(onCreateProfileActivityCallAction(profile))
	}

	@SuppressLint("WrongConstant")
	private fun onCreateProfileActivityCallError(error: String) {
		showErrorSnackbar(error, null, Snackbar.LENGTH_LONG)
	}

	@SuppressLint("WrongConstant")
	private fun onDeletePostFailed(error: String) {
		Toast.makeText(this, error, Toast.LENGTH_SHORT).show()
	}

	@SuppressLint("WrongConstant")
	private fun onDeletePostSuccess(post: Post) {
		Toast.makeText(this, getString(R.string.post_deleted), Toast.LENGTH_SHORT).show()
		navHostFragment.getCurrentFragment(onDeletePostSuccessAction(post))
	}

	private fun onShare(post: Post) {
		var isAdmin = false

		val raft = getRaftFromProfile(post.raft.pk, sharedPreferences.ownProfile.myRafts)
		// Share as admin only for non-event posts whose raft appears in the user's own rafts and
		// where the user leads or co-leads it; otherwise isAdmin stays false.
		if (post.event == null && raft != null) {
			isAdmin = raft.userIsLeaderOrCoLeader()
		}

		val fragment = SharePostBottomSheetFragment.newInstance(isAdmin, post)
		fragment.show(supportFragmentManager, "SharePostMenu")
	}

	@Subscribe
	fun onCreateRaftSuccess(event: CreateRaftSuccessEvent) {
		viewModel.fetchMyRafts()
	}

	private fun onFetchMyRafts(rafts: List<Raft>) {
		// The stored profile is read, given the new raft list, and written back to both stores so
		// no other profile fields are lost.
		val currentProfile = sharedPreferences.ownProfile
		currentProfile.myRafts = rafts
		sharedPreferences.ownProfile = currentProfile
		raftrData.ownProfile = currentProfile
	}

	private fun onActiveCommunityChanged() {
		val currentProfile = sharedPreferences.ownProfile
		bus.post(ChangeActiveCommunitySuccessEvent())

		// ChangeActiveCommunitySuccessEvent is posted on every call, but the changed-community
		// message only when the key differs from the one the view model recorded as previous.
		if (viewModel.previousCommunity.pk != currentProfile.activeCommunity.pk)
			bus.post(ShowChangedCommunityMessageEvent())
	}

	@Subscribe
	fun onChangeDefaultRaft(event: ChangeDefaultRaft) {
		sharedPreferences.defaultRaft = event.raft
		raftrData.defaultRaft = event.raft
	}

	private fun onUpdatedProfile(profile: Profile, refreshContent: Boolean) {
		// Read the old community key before the profile is overwritten below; after that both
		// reads would return the new profile's value and a change would never be detected.
		val oldActiveCommunityPk = sharedPreferences.ownProfile.activeCommunity.pk
		val newActiveCommunityPk = profile.activeCommunity.pk

		// Persisted and in-memory copies are written together so later reads from either agree.
		sharedPreferences.ownProfile = profile
		raftrData.ownProfile = profile

		if (oldActiveCommunityPk != newActiveCommunityPk) {
			onActiveCommunityChanged()
		}

		if (refreshContent) {
			bus.post(RefreshJoinedContentEvent())
		}

		setupNavController()
	}

	private fun setupNavController() {
		navHostFragment = supportFragmentManager.findFragmentById(R.id.nav_host_home) as NavHostFragment

		sharedPreferences.ownProfile?.activeCommunity?.let {
			if (it.isCampusAppEnabled) {
				// Stored connections are cleared before the refetch, so stale ones are not kept
				// when the fetch returns nothing.
				sharedPreferences.removeAppConnection()
				viewModel.fetchConnections()
			}

			// The bottom navigation is bound to the nav controller only when the profile has an
			// active community.
			NavigationUI.setupWithNavController(binding.bottomNavigationView, navHostFragment.navController)

		}

		navHostFragment.navController.addOnDestinationChangedListener { _, destination, _ ->
			Timber.d("setupNavController: onDestinationChanged: ${destination.label}")
			when (destination.id) {
				R.id.postsFragment -> {
					var subFeedType: String? = null

					// subFeedType stays null when the stored filter matches none of the three
					// types.
					when (sharedPreferences.homePostsFeedContentFilter) {
						PostsTypeFilterBottomSheetFragment.PostType.LISTS.id -> { subFeedType = "LISTS" }
						PostsTypeFilterBottomSheetFragment.PostType.POLLS.id -> { subFeedType = "POLLS" }
						PostsTypeFilterBottomSheetFragment.PostType.POSTS.id -> { subFeedType = "POSTS" }
					}

					trackHomeViewed("Posts", subFeedType)
				}
				R.id.eventsFragment -> {
					viewModel.sendUserEvent(UserEvents.EVENT_FEED_VIEWED.event)
					trackHomeViewed("Events")
				}
			}
		}
	}

	private fun checkDefaultPageNavigation() {
		navHostFragment = supportFragmentManager.findFragmentById(R.id.nav_host_home) as NavHostFragment

		sharedPreferences.ownProfile?.activeCommunity?.let {
			// Only defaultPage 2 changes the selected tab; any other value keeps the current
			// selection.
			if (it.defaultPage == 2) {
				binding.bottomNavigationView.selectedItemId = R.id.exploreFragment
			}
		}
	}

	private fun getColorStateList(): ColorStateList {
		// ColorStateList uses the first state set that matches, so the empty set, which matches
		// every state, must stay last. Pressed, focused and checked items share the background
		// color, and all other items are grey.
		return ColorStateList(
			arrayOf(
				intArrayOf(android.R.attr.state_pressed), // Pressed
				intArrayOf(android.R.attr.state_focused), // Focused
				intArrayOf(android.R.attr.state_checked), // Selected
				intArrayOf() // Other states
			), intArrayOf(
				ColorHelper.intBackgroundColor,
				ColorHelper.intBackgroundColor,
				ColorHelper.intBackgroundColor,
				ContextCompat.getColor(this, R.color.grey)
			)
		)
	}

	@Subscribe
	fun onHomeBadgeChanged(event: HomeBadgeChangeEvent) {
		if (event.enabled) {
			// getOrCreateBadge reuses an existing badge, so repeated enable events do not add more
			// badges.
			binding.bottomNavigationView.getOrCreateBadge(R.id.homeFragment)
		} else {
			binding.bottomNavigationView.removeBadge(R.id.homeFragment)
		}
	}
}
