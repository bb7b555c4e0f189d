package com.dorralia.raftr.main.ui

import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.navigation.fragment.NavHostFragment
import com.squareup.otto.Subscribe
import com.dorralia.raftr.activities.ChannelSettingsTutorialActivity
import com.dorralia.raftr.activities.FullScreenVideoActivity
import com.dorralia.raftr.activities.NotificationsTutorialActivity
import com.dorralia.raftr.analytics.Analytics
import com.dorralia.raftr.analytics.Track
import com.dorralia.raftr.analytics.events.TrackEvents
import com.dorralia.raftr.analytics.nudges.TrackNudge
import com.dorralia.raftr.analytics.posts.TrackPosts
import com.dorralia.raftr.analytics.rafts.TrackRafts
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.base.BaseActivityKt
import com.dorralia.raftr.common.extensions.getCurrentFragment
import com.dorralia.raftr.composer.RePostComposerActivity
import com.dorralia.raftr.events.ChatChannelInfoShareClicked
import com.dorralia.raftr.events.OnImageClicked
import com.dorralia.raftr.events.OnSearchBarClicked
import com.dorralia.raftr.events.OnShareClick
import com.dorralia.raftr.events.OnVideoClicked
import com.dorralia.raftr.events.ShortUrlFailedEvent
import com.dorralia.raftr.events.ShortUrlSuccessEvent
import com.dorralia.raftr.events.home.DiscoverEventsClickedEvent
import com.dorralia.raftr.events.home.StartChatRoomsScreenEvent
import com.dorralia.raftr.events.home.StartGroupChatScreenEvent
import com.dorralia.raftr.events.home.StartRaftInfoScreenEvent
import com.dorralia.raftr.events.home.StartRaftPostsScreenEvent
import com.dorralia.raftr.events.home.StartSectionDetailScreenEvent
import com.dorralia.raftr.events.post.SharePostClickedEvent
import com.dorralia.raftr.events.posts.TopicsClickedEvent
import com.dorralia.raftr.events.raftfp.StartRaftLevelEventsScreenEvent
import com.dorralia.raftr.events.raftinfo.ShareRaftClickedEvent
import com.dorralia.raftr.events.sharepost.ShareOutsideRaftrEvent
import com.dorralia.raftr.events.sharepost.ShareToRaftEvent
import com.dorralia.raftr.explore.EditProfileNudgeViewedEvent
import com.dorralia.raftr.explore.HomeTourNudgeViewedEvent
import com.dorralia.raftr.explore.NudgeViewedEvent
import com.dorralia.raftr.explore.PostReactionNudgeClickEvent
import com.dorralia.raftr.explore.PostReactionNudgeViewedEvent
import com.dorralia.raftr.explore.PostsTourNudgeViewedEvent
import com.dorralia.raftr.explore.ProfileTourNudgeViewedEvent
import com.dorralia.raftr.fullscreenmedia.FullScreenImagesActivity
import com.dorralia.raftr.isolatedview.IsolatedViewFragment
import com.dorralia.raftr.nudge.UserNudge
import com.dorralia.raftr.utils.ViewUtils

class MainActivity : BaseActivityKt() {
    lateinit var navHostFragment: NavHostFragment

    // Launcher for the re-post composer
    private val newPostActivityResult: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { }
    
    /**
     * This overloads the name below. Otto picks the handler by parameter type, so the viewed event
     * only records analytics and the click event only marks the nudge as read.
     */
    @Subscribe
    fun onPostReactionsNudgeClicked(event: PostReactionNudgeViewedEvent) {
        trackNudgeViewed(event.nudge)
    }
    /**
     * A click marks the nudge as read without sending a viewed analytics event.
     */
    @Subscribe
    fun onPostReactionsNudgeClicked(event: PostReactionNudgeClickEvent) {
        markNudgeAsViewed(event.nudge)
    }

    @Subscribe
    fun onHomeTourNudgeViewed(event: HomeTourNudgeViewedEvent){
        markNudgeAsViewed(event.nudge)
    }
    @Subscribe
    fun onProfileTourNudgeViewed(event: ProfileTourNudgeViewedEvent){
        markNudgeAsViewed(event.nudge)
    }
    @Subscribe
    fun onEditProfileNudgeViewed(event: EditProfileNudgeViewedEvent){
        markNudgeAsViewed(event.nudge)
    }
    @Subscribe
    fun onPostTourNudgeViewed(event: PostsTourNudgeViewedEvent){
        markNudgeAsViewed(event.nudge)
    }

    @Subscribe
    fun onNudgeViewed(event: NudgeViewedEvent){
        markNudgeAsViewed(event.nudge)
    }

    private fun markNudgeAsViewed(nudge: UserNudge){
        viewModel.setNudgeAsRead(nudge)
    }

    private fun trackNudgeViewed(nudge: UserNudge){
        Analytics.with(this).track(TrackNudge.onNudgeViewed(sharedPreferences.ownProfile, nudge))
    }


    private fun startNotificationsTutorial() {
        startActivity(Intent(this, NotificationsTutorialActivity::class.java))
    }
    private fun startChannelSettingsTutorial() {
        startActivity(Intent(this, ChannelSettingsTutorialActivity::class.java))
    }
    /**
     * Handler for the given image click event.
     * Opens up activity with full image viewer.
     *
     * @param event OnImageClicked event.
     */
    @Subscribe
    fun onImageClicked(event: OnImageClicked) {
        val fullScreenImagesIntent =
            Intent(this, FullScreenImagesActivity::class.java)
        val sourceList = ArrayList<String>()
        // With no image list, the single URL becomes a one-item list. The selected index is passed
        // through unchanged, so it must be 0 in that case.
        if (event.images != null) {
            for (url in event.images) {
                sourceList.add(url.url)
            }
        } else {
            sourceList.add(event.url)
        }
        fullScreenImagesIntent.putExtra("images_list", sourceList)
        fullScreenImagesIntent.putExtra("selected_index", event.selectedIndex)
        fullScreenImagesIntent.putExtra("type", event.type)
        startActivity(fullScreenImagesIntent)
    }

    /**
     * Handler for the given video click event.
     * Opens up activity with full screen video viewer.
     *
     * @param event OnVideoClicked event.
     */
    @Subscribe
    fun onVideoClicked(event: OnVideoClicked) {
        val intent = Intent(this, FullScreenVideoActivity::class.java)
        intent.putExtra("video", event.video)
        startActivity(intent)
    }

    /**
     * Handler for the given OnShareClick event.
     * Passes the event on to the view model.
     *
     * @param event OnShareClick event.
     */
    @Subscribe
    fun onShareClick(event: OnShareClick) {
        viewModel.onShareClicked(event)
    }

    /**
     * Handler for the given ShareToRaftEvent.
     * Checks whether or not the post's raft is null and if not,
     * start re-post composer activity, else show an error dialog.
     *
     * @param event ShareToRaftEvent.
     */
    @Subscribe
    fun onShareToRaft(event: ShareToRaftEvent) {
        // A post without a raft cannot be reposted, so the user sees an error dialog instead of
        // the composer.
        if (event.post.raft != null) {
            val repostIntent =
                Intent(this@MainActivity, RePostComposerActivity::class.java)
            repostIntent.putExtra("repost_post", event.post)
            // The launcher is registered at construction, which AndroidX requires before the
            // activity starts. Its result callback is empty, so nothing happens when the composer
            // returns.
            newPostActivityResult.launch(repostIntent)
        } else {
            ViewUtils.showErrorDialog(
                this,
                getString(com.dorralia.raftr.R.string.cannot_repost_post_no_raft)
            )
        }
    }

    /**
     * Handler for the given ShareOutsideRaftrEvent.
     * Requests a short share URL for the selected post.
     *
     * @param event ShareOutsideRaftrEvent.
     */
    @Subscribe
    fun onShareOutsideRaftr(event: ShareOutsideRaftrEvent) {
        val domain = sharedPreferences.ownProfile.activeCommunity.webClientUrl
        // This handler does not set shareMode. The share text built once the short URL arrives
        // depends on the mode left by an earlier share click.
        viewModel.onShareOutsideRaftr(event.post.raft.name)
        trackShare(event.post)
        // For post 42 shared by profile 7, this requests
        // "<webClientUrl>/post/42/?invited_by=7&utm_source=7&utm_term=<community
        // name>&utm_campaign=share". The profile pk fills both invited_by and utm_source.
        viewModel.postShortUrl(
            domain + "/post/" + event.post.pk +
                "/?invited_by=" + sharedPreferences.ownProfile.pk +
                "&utm_source=" + sharedPreferences.ownProfile.pk +
                "&utm_term=" + sharedPreferences.ownProfile.activeCommunity.name +
                "&utm_campaign=share", event.post
        )
    }

    /**
     * Only posts with an event are tracked through TrackEvents. Every other kind is reported as a
     * post share with the "Post Isolated" source. Poll is checked first, so a poll post that also
     * has an event counts as a post share.
     */
    private fun trackShare(post: Post) {
        val profile = sharedPreferences.ownProfile
        if (post.poll != null) {
            Analytics.with(this).track(
                TrackPosts.onPostShared(
                    profile,
                    post,
                    null,
                    null,
                    "Post Isolated",
                    null
                )
            )
        } else if (post.event != null) {
            Analytics.with(this).track(
                TrackEvents.onEventShared(
                    profile,
                    post,
                    null,
                    null,
                    "Event Isolated"
                )
            )
        } else if (post.contentList != null) {
            Analytics.with(this).track(
                TrackPosts.onPostShared(
                    profile,
                    post,
                    null,
                    null,
                    "Post Isolated",
                    null
                )
            )
        } else if (post.repost != null) {
            Analytics.with(this).track(
                TrackPosts.onPostShared(profile, post, null, null, "Post Isolated", null)
            )
        } else {
            Analytics.with(this).track(
                TrackPosts.onPostShared(
                    profile,
                    post,
                    null,
                    null,
                    "Post Isolated",
                    null
                )
            )
        }
    }

    /**
     * Handler for the given SharePostClickedEvent.
     * Sets share modes according to has an event flag.
     *
     * @param event SharePostClickedEvent.
     */
    @Subscribe
    fun onShareClicked(event: SharePostClickedEvent) {
        // Mode 2 marks a post that has an event and mode 1 one that does not. onShortUrlSuccess
        // treats both the same and builds the post share text.
        viewModel.shareMode = if (event.isHasEvent) {
            2
        } else {
            1
        }
        viewModel.setCurrentRaftName(event.post.raft.name)
    }

    @Subscribe
    fun onShareRaftClicked(event: ShareRaftClickedEvent) {
        Analytics.with(this).track(
            TrackRafts.onRaftShared(
                sharedPreferences.ownProfile,
                event.raft
            )
        )
        // Mode 3 makes onShortUrlSuccess build raft share text from event.raft.
        viewModel.shareMode = 3
        viewModel.setCurrentRaftName(event.raft.name)
    }

    @Subscribe
    fun onShareClicked(event: ChatChannelInfoShareClicked) {
        // Mode 4 makes onShortUrlSuccess build channel share text from event.room.
        viewModel.shareMode = 4
        viewModel.setCurrentRaftName(event.roomName)
    }

    @Subscribe
    fun onShortUrlSuccess(event: ShortUrlSuccessEvent) {
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        val profile = this.profile
        // Share modes: 3 = raft, 4 = chat room, anything else = post
        when (viewModel.shareMode) {
            3 -> {
                intent.putExtra(
                    Intent.EXTRA_TEXT, getString(
                        com.dorralia.raftr.R.string.check_this_raft_share,
                        profile.activeCommunity.displayName ?: profile.activeCommunity.name,
                        profile.name,
                        event.raft.name,
                        event.shortUrlResult.absoluteUrl
                    )
                )
                intent.putExtra(
                    Intent.EXTRA_SUBJECT,
                    getString(
                        com.dorralia.raftr.R.string.check_this_raft_share_email_subject,
                        event.raft.name
                    )
                )
            }

            4 -> {
                intent.putExtra(
                    Intent.EXTRA_TEXT, getString(
                        com.dorralia.raftr.R.string.check_this_channel_share,
                        profile.activeCommunity.displayName ?: profile.activeCommunity.name,
                        profile.name,
                        event.room.name,
                        event.shortUrlResult.absoluteUrl
                    )
                )
                intent.putExtra(
                    Intent.EXTRA_SUBJECT,
                    getString(com.dorralia.raftr.R.string.check_out_this_post)
                )
            }

            else -> {
                intent.putExtra(
                    Intent.EXTRA_TEXT, getString(
                        com.dorralia.raftr.R.string.check_this_post,
                        profile.activeCommunity.displayName ?: profile.activeCommunity.name,
                        profile.name,
                        event.post.raft.name,
                        event.shortUrlResult.absoluteUrl
                    )
                )
                intent.putExtra(
                    Intent.EXTRA_SUBJECT,
                    getString(com.dorralia.raftr.R.string.check_out_this_post)
                )
            }
        }
        intent.type = "text/plain"
        startActivity(Intent.createChooser(intent, getString(com.dorralia.raftr.R.string.share_to)))
    }

    @Subscribe
    fun onShortUrlFailed(event: ShortUrlFailedEvent) {
        // The wait overlay is hidden only on failure. The success path opens the chooser without
        // touching it.
        hideWaitOverlay()
        showErrorSnackbar(event.exception, null, 0)
    }

    @Subscribe
    fun onStartRaftPosts(event: StartRaftPostsScreenEvent) {
        navHostFragment.getCurrentFragment(startRaftPostsAction(event))
    }

    @Subscribe
    fun onStartRaftEvents(event: StartRaftLevelEventsScreenEvent) {
        navHostFragment.getCurrentFragment(startRaftEventsAction(event))
    }

    @Subscribe
    fun onStartChatRooms(event: StartChatRoomsScreenEvent) {
        navHostFragment.getCurrentFragment(startChatRoomsAction(event))
    }

    @Subscribe
    fun onStartRaftInfo(event: StartRaftInfoScreenEvent) {
        navHostFragment.getCurrentFragment(startRaftInfoAction(event))
    }

    @Subscribe
    fun onStartSectionDetail(event: StartSectionDetailScreenEvent) {
        navHostFragment.getCurrentFragment(startSectionDetailAction(event))
    }

    @Subscribe
    fun onDiscoverEventsClicked(event: DiscoverEventsClickedEvent) {
        navHostFragment.getCurrentFragment(discoverEventsClickedAction())
    }

    @Subscribe
    fun onStartGroupChat(event: StartGroupChatScreenEvent) {
        navHostFragment.getCurrentFragment(startGroupChatAction(event, this))
    }

    @Subscribe
    fun onSearchBarClicked(event: OnSearchBarClicked) {
        val ownProfile = raftrData.ownProfile
        // Search is tracked only when the profile has an active community. Navigation to search
        // still happens without one.
        if (ownProfile.activeCommunity != null) {
            val trackSearchEvent = Track.createSearchViewedTrack(
                ownProfile.activeCommunity.demographic.name,
                ownProfile.activeCommunity.name,
                ownProfile.analyticsId
            )
            Analytics.with(this).track(trackSearchEvent)
        }

        navHostFragment.getCurrentFragment(searchBarClickedAction())
    }

    @Subscribe
    fun onTopicsClicked(event: TopicsClickedEvent) {
        // The topics filter dialog opens only when the current fragment is the isolated post view.
        // Everywhere else the event is ignored.
        navHostFragment.getCurrentFragment {
            if (it is IsolatedViewFragment) {
                showTopicsToFilterDialog(event)
            }
        }
    }
}
