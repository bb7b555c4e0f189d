package com.dorralia.raftr.main.ui

import android.content.Intent
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.NavHostFragment
import coil3.load
import coil3.request.transformations
import coil3.svg.SvgDecoder
import coil3.transform.CircleCropTransformation
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.squareup.otto.Subscribe
import com.dorralia.raftr.activities.WebViewActivity
import com.dorralia.raftr.analytics.Analytics
import com.dorralia.raftr.analytics.Track
import com.dorralia.raftr.analytics.navigation.TrackNavigation
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.body.SharpEditResize
import com.dorralia.raftr.api.entities.body.SharpEdits
import com.dorralia.raftr.api.entities.profile.Community
import com.dorralia.raftr.base.BaseActivityKt
import com.dorralia.raftr.base.LoadingState
import com.dorralia.raftr.common.extensions.getCurrentFragment
import com.dorralia.raftr.databinding.ActivityMainBinding
import com.dorralia.raftr.events.ErrorForSnackBarEvent
import com.dorralia.raftr.events.InviteUserFailedEvent
import com.dorralia.raftr.events.MemberFollow
import com.dorralia.raftr.events.MemberUnfollow
import com.dorralia.raftr.events.NoInternetConnectionEvent
import com.dorralia.raftr.events.NotRaftMemberEvent
import com.dorralia.raftr.events.OnHelpButtonClicked
import com.dorralia.raftr.events.ProfileClicked
import com.dorralia.raftr.events.checkin.ShowCheckInEvent
import com.dorralia.raftr.events.messages.OpenNotificationSettingsEvent
import com.dorralia.raftr.events.post.PostProfileClicked
import com.dorralia.raftr.events.posts.OpenCommentView
import com.dorralia.raftr.events.userprofile.ExploreRaftsClickedEvent
import com.dorralia.raftr.events.userprofile.SupportClickEvent
import com.dorralia.raftr.events.userprofile.UpdateBottomNavigationProfileImageEvent
import com.dorralia.raftr.nudge.UserNudge
import com.dorralia.raftr.supportcenter.SupportCenterBottomSheetFragment
import com.dorralia.raftr.utils.isSVG
import com.dorralia.raftr.utils.loadUsingSharp
import com.dorralia.raftr.utils.SharpUtils
import com.dorralia.raftr.utils.ViewUtils
import com.dorralia.raftr.R
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : BaseActivityKt() {
    private lateinit var binding: ActivityMainBinding
    private lateinit var navHostFragment: NavHostFragment

    @Subscribe
    fun onProfileClicked(event: ProfileClicked) = navHostFragment.getCurrentFragment(profileClickedAction(event))

    @Subscribe
    fun onSupportClicked(event: SupportClickEvent) {
        val navigation = TrackNavigation.onSupportCenterAction(profile = profile)

        Analytics.with(this)
            .track(navigation)

        navHostFragment.getCurrentFragment{
            val intent = Intent(this, WebViewActivity::class.java)
            intent.putExtra("title", "")
            intent.putExtra(
                "url",
                "https://helpdesk.example/support/tickets/new")
            startActivity(intent)
        }
    }

    @Subscribe
    fun onOpenCommentView(event: OpenCommentView) = navHostFragment.getCurrentFragment(openCommentViewAction(event))

    @Subscribe
    fun onMyProfileExploreRafts(event: ExploreRaftsClickedEvent) = navHostFragment.getCurrentFragment(myProfileExploreRaftsAction())

    private fun setCustomNavigationView(profile: Profile) {
        // A null outline provider gives the view no outline, so it casts no elevation shadow and
        // outline clipping has no effect.
        binding.profileImageNavBar.outlineProvider = null
        // The flag is nullable; a missing community or null flag takes the default title, because
        // only an explicit true matches.
        val customMemberPageName = profile.activeCommunity?.isExploreCustomPageNameEnabled
        if (customMemberPageName == true) {
            binding.bottomNavigationView.menu.findItem(R.id.exploreFragment).title =
                profile.activeCommunity.informalName
        } else {
            binding.bottomNavigationView.menu.findItem(R.id.exploreFragment).title =
                getString(R.string.menu_community)
        }

        // Throws NullPointerException if the profile has no image URL, so this must only be called
        // with a profile that has one.
        val url = profile.profileImage.url!!
        if (url.isSVG) {
            binding.profileImageNavBar.load(url) {
                // Forces the SVG decoder for this request. Non-SVG images go through
                // loadUsingSharp, sized to avatar_vote_size.
                decoderFactory { result, options, _ ->
                    SvgDecoder(result.source, options)
                }

                transformations(CircleCropTransformation())
            }
        } else {
            loadUsingSharp(
                url,
                binding.profileImageNavBar,
                R.dimen.avatar_vote_size,
                this
            )
        }

    }

    /**
     * Turning fitsSystemWindows off does not remove padding already applied from insets, so it is
     * reset to zero here. mainContainer!! throws if the container is null.
     */
    fun setFitSystemWindows(state: Boolean) {
        mainContainer!!.fitsSystemWindows = state

        if (!state) {
            mainContainer!!.setPadding(0, 0, 0, 0)
        }
    }

    fun hideBaseLoading() {
        viewModel.handleLoading(LoadingState.OnIdle)
    }

    fun showBaseLoading() {
        viewModel.handleLoading(LoadingState.Loading)
    }

    @Subscribe
    fun onPostProfileClicked(event: PostProfileClicked) = navHostFragment.getCurrentFragment(postProfileClickedAction(event))

    @Subscribe
    fun inviteFailed(event: InviteUserFailedEvent) {
        // Loading is set back to idle so the failure does not leave the loading indicator showing.
        hideBaseLoading()
        showErrorSnackBar(getString(R.string.something_went_wrong))
    }

    @Subscribe
    fun onErrorForSnackBar(forSnackBarEvent: ErrorForSnackBarEvent) {
        showErrorSnackBar(forSnackBarEvent.errorMessage)
    }


    /**
     * The snackbar is shown with no action.
     */
    private fun showErrorSnackBar(errorMessage: String) =
        ViewUtils.makeErrorSnackBar(binding.root, errorMessage, null, 0).show()


    @Subscribe
    fun onNotRaftMemberEvent(event: NotRaftMemberEvent) {
        processNotRaftMember(event.raft)
    }

    @Subscribe
    fun onOpenNotificationSettings(event: OpenNotificationSettingsEvent) {
        navigateToNotificationSettingsFragment()
    }

    @Subscribe
    fun onFollowClick(event: MemberFollow) {
        // The tracking properties come from the profile stored in shared preferences, not from the
        // activity's profile field.
        val currentProfile = sharedPreferences.getOwnProfile()

        /**
         * Tracking profile followed event
         */
        val properties = Track.createProfileFollowedTrack(
            currentProfile.activeCommunity.demographic.name,
            currentProfile.activeCommunity.name,
            currentProfile.analyticsId,
            null,
            "Campus Sections",
            event.analyticsId
        )

        Analytics.with(this)
            .track(properties)

        // The follow event is tracked before the request is made, so it is recorded even if the
        // follow fails.
        viewModel.followUser(event.userId)
    }

    @Subscribe
    fun onUnFollowClick(event: MemberUnfollow) {
        val currentProfile = sharedPreferences.getOwnProfile()
        /**
         * Tracking profile unfollowed event
         */
        val properties = Track.createProfileUnFollowedTrack(
            currentProfile.activeCommunity.demographic.name,
            currentProfile.activeCommunity.name,
            currentProfile.analyticsId,
            null
        )

        Analytics.with(this)
            .track(properties)

        viewModel.unFollowUser(event.userId)
    }

    @Subscribe
    fun onUpdateBottomNavigationProfileImage(event: UpdateBottomNavigationProfileImageEvent) {
        // Requests the image resized to avatar_vote_size in pixels, truncated by toInt, so 40.7px
        // asks for width 40, and circle-crops it in Glide.
        Glide.with(this)
            .load(
                SharpUtils.getSharpBody(
                    event.url,
                    SharpEdits(resize = SharpEditResize(width = resources.getDimension(R.dimen.avatar_vote_size).toInt()))
                )
            )
            .transform(CircleCrop()).into(binding.profileImageNavBar)
    }

    private fun trackActivityCommunityChanged(community: Community) {
        // This changes the active community on the activity's profile object, not just for the
        // event, so later reads see the new community.
        profile.activeCommunity = community
        val anActivityCommunityChanged =
            TrackNavigation.anActivityCommunityChanged(profile)
        Analytics.with(this).track(anActivityCommunityChanged)
    }

    @Subscribe
    fun onNoInternetConnection(event: NoInternetConnectionEvent) {
        // The only button handler dismisses the dialog.
        ViewUtils.makeAlertDialog(this,
            R.string.something_went_wrong,
            R.string.please_check_your_connection,
            R.string.try_again) { dialog, _ ->
            dialog.dismiss()
        }.show()
    }

    fun getNudges(): List<UserNudge> = viewModel.getNudges()

    @Subscribe
    fun onSendUserEvent(event: SendUserEvent) {
        viewModel.sendUserEvent(event.getEvent(), chatroomId = event.chatroomId)
    }

    @Subscribe
    fun onShowCheckIn(event: ShowCheckInEvent) = navHostFragment.getCurrentFragment(showCheckInAction())

    @Subscribe
    fun onHelpButtonClicked(event: OnHelpButtonClicked) {
        // Support top level destination ids
        val fragment = SupportCenterBottomSheetFragment.newInstance(
            topLevelDestination = binding.bottomNavigationView.selectedItemId,
            onMenuHomeClick = { startHomeTour() },
            onMenuProfileClick = { startProfileTour() },
            onMenuPostsClick = { startPostsTour() },
            onMenuEventsClick = { startEventsTour() },
            onBasicsClick = { onBasicsClicked() },
            onFAQsClick = { onFAQsClicked() },
            onContactUsClick = { onContactUsClicked() },
        )

        fragment.show(supportFragmentManager, fragment.tag)
    }

    private fun startEventsTour() {
        lifecycleScope.launch {
            // This runs in lifecycleScope, so the navigation is cancelled if the activity is
            // destroyed within the 250 ms wait.
            delay(250)
            navHostFragment.getCurrentFragment(eventsTourAction())
        }
    }
}
