package com.dorralia.raftr.main.ui

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.os.Handler
import android.os.Looper
import androidx.activity.result.contract.ActivityResultContracts
import androidx.navigation.fragment.NavHostFragment
import com.squareup.otto.Subscribe
import com.dorralia.raftr.R
import com.dorralia.raftr.analytics.Analytics
import com.dorralia.raftr.analytics.Track
import com.dorralia.raftr.base.BaseActivityKt
import com.dorralia.raftr.channel.ui.RaftChannelFragment
import com.dorralia.raftr.chatRooms.ui.ChatRoomsFragment
import com.dorralia.raftr.common.extensions.getCurrentFragment
import com.dorralia.raftr.common.permissions.Permissions
import com.dorralia.raftr.databinding.ActivityMainBinding
import com.dorralia.raftr.events.FollowRaft
import com.dorralia.raftr.events.JoinChannel
import com.dorralia.raftr.events.JoinChannelFailedEvent
import com.dorralia.raftr.events.JoinChannelSuccessEvent
import com.dorralia.raftr.events.raftfp.JoinRaftSuccessEvent
import com.dorralia.raftr.events.RaftFrozenErrorEvent
import com.dorralia.raftr.events.channelfiles.ShowChannelFilesEvent
import com.dorralia.raftr.events.eventscomponent.OpenExploreMapEvent
import com.dorralia.raftr.events.eventsfeed.NavigateToPostsFeedEvent
import com.dorralia.raftr.events.home.ExploreSectionOpenedEvent
import com.dorralia.raftr.events.home.OpenCommunitySwitcherEvent
import com.dorralia.raftr.events.newpost.ContentCreationRestrictedEvent
import com.dorralia.raftr.events.posts.HideGlobalWaitOverlayEvent
import com.dorralia.raftr.events.posts.NavigateToEventsFeedEvent
import com.dorralia.raftr.events.posts.SelectImageCustomOptionEvent
import com.dorralia.raftr.events.posts.ShowGlobalWaitOverlayEvent
import com.dorralia.raftr.events.posts.ShowTrendingFeedEvent
import com.dorralia.raftr.events.raftfp.JoinRaftFailedEvent
import com.dorralia.raftr.events.raftsettings.ShowContentSettingsEvent
import com.dorralia.raftr.events.raftsettings.ShowMoreSettingsEvent
import com.dorralia.raftr.events.userprofile.ChangeActiveCommunityEvent
import com.dorralia.raftr.events.userprofile.ChangeActiveCommunityReceivedEvent
import com.dorralia.raftr.events.userprofile.CommunitySelectedEvent
import com.dorralia.raftr.events.userprofile.DMFilesClickedEvent
import com.dorralia.raftr.fragments.InvitedByBottomSheetFragment
import com.dorralia.raftr.fragments.RaftFrontPageFragment
import com.dorralia.raftr.fragments.SectionDetailFragment
import com.dorralia.raftr.utils.ChatUtils
import com.dorralia.raftr.utils.ImagePicker
import com.dorralia.raftr.utils.ViewUtils
import com.dorralia.raftr.views.CommunitiesBottomSheetFragment
import java.io.IOException

class MainActivity : BaseActivityKt() {
    private lateinit var binding:  ActivityMainBinding

    private lateinit var navHostFragment: NavHostFragment

    private val requestGalleryPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {

            // Only the READ_EXTERNAL_STORAGE grant is checked. If it is denied, the picker is not
            // opened and no message is shown.
            if (it[READ_EXTERNAL_STORAGE] == true) {
                onSelectPollPhoto()
            }
        }
    private val cameraActivityResult =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult())
        { onPhotoTaken() }
    private val galleryActivityResult =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult())
        { onFileChosen(it) }

    @Subscribe
    fun onSelectImageCustomOption(event: SelectImageCustomOptionEvent) {
        if (Permissions.hasGalleryPermissions(this)) {
            onSelectPollPhoto()
        } else {
            // The gallery opens only after the launcher callback confirms the grant.
            requestGalleryPermissionLauncher.launch(Permissions.galleryPermissions)
        }
    }

    fun onTakePollPhoto() {
        try {
            val photo = ImagePicker.createImageFile(this)
            // The path is stored before the camera launches, so it is already set when the result
            // callback runs.
            setCurrentPhotoPath(photo.absolutePath)
            val capture = ImagePicker.createTakePhotoIntent(this, photo)
            // Only IOException is caught. A null intent here throws out of this method.
            cameraActivityResult.launch(capture!!)
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    fun onSelectPollPhoto() {
        val gallery = ImagePicker.createPickPhotoIntent()
        // A null picker intent throws here.
        galleryActivityResult.launch(gallery!!)
    }

    @Subscribe
    fun onShowGlobalWait(event: ShowGlobalWaitOverlayEvent) {
        showBaseLoading()
    }

    @Subscribe
    fun onHideGlobalWait(event: HideGlobalWaitOverlayEvent) {
        hideBaseLoading()
    }

    @Subscribe
    fun onNavigateToPostsFeed(event: NavigateToPostsFeedEvent) {
        binding.bottomNavigationView.selectedItemId = R.id.postsFragment
        if (event.isShowTrending) {
            // The trending event is posted 500 ms later on the main looper, not at once, so the
            // tab switch above is handled before the trending feed is requested.
            Handler(Looper.getMainLooper()).postDelayed({
                bus.post(ShowTrendingFeedEvent())
            }, 500)
        }
    }

    @Subscribe
    fun onNavigateToEventsFeed(event: NavigateToEventsFeedEvent) {
        binding.bottomNavigationView.selectedItemId = R.id.eventsFragment
    }

    @Subscribe
    fun showFrozenRaftError(event: RaftFrozenErrorEvent) {
        // The overlay is cleared first so the dialog is not shown behind it.
        hideBaseLoading()

        ViewUtils.makeAlertDialog(
            this,
            getString(R.string.raft_name_frozen, event.name),
            getString(R.string.raft_frozen_error_message),
            R.string.ok,
            { dialog, _ -> dialog.dismiss() },
            0,
            null,
            true
        ).show()
    }

    @Subscribe
    fun onNavigateToContentSettings(event: ShowContentSettingsEvent) {
        // The event carries its own handler, which runs against whichever fragment the nav host is
        // showing.
        navHostFragment.getCurrentFragment { currentFragment ->
            event.contentSettingsHandler(currentFragment)
        }
    }

    @Subscribe
    fun onNavigateToMoreSettings(event: ShowMoreSettingsEvent) {
        navHostFragment.getCurrentFragment { currentFragment ->
            event.moreSettingsHandler(currentFragment)
        }
    }

    @Subscribe
    fun onContentCreationRestricted(event: ContentCreationRestrictedEvent) {
        hideBaseLoading()

        ViewUtils.makeAlertDialog(
            this,
            getString(R.string.disabled_on_raft, event.raft.name),
            getString(R.string.disabled_on_raft_message, event.raft.name),
            R.string.ok,
            { dialog, _ -> dialog.dismiss() },
            0,
            null,
            true
        ).show()
    }

    @Subscribe
    fun onNavigateToChannelFiles(event: ShowChannelFilesEvent) {
        navHostFragment.getCurrentFragment { currentFragment ->
            event.channelFilesHandler(currentFragment)
        }
    }

    @Subscribe
    fun onOpenExploreMap(event: OpenExploreMapEvent) {
        navHostFragment.getCurrentFragment { currentFragment ->
            event.exploreMapHandler(currentFragment)
        }
    }

    @Subscribe
    fun onShowDMFiles(event: DMFilesClickedEvent) {
        navHostFragment.getCurrentFragment { currentFragment ->
            event.dmFilesHandler(currentFragment)
        }
    }

    @Subscribe
    fun onExploreSectionOpened(event: ExploreSectionOpenedEvent) {
        val profile = sharedPreferences.ownProfile
        // Reads the active community without null checks, so the stored profile must have one.
        val track = Track.exploreSectionViewed(profile.activeCommunity.demographic.name,
            profile.activeCommunity.name, profile.analyticsId)
        Analytics.with(this).track(track)
    }

    @Subscribe
    fun onFollowRaft(event: FollowRaft) {
        // Loading is hidden before the join starts. Its outcome arrives later as a success or
        // failure event.
        hideBaseLoading()
        viewModel.joinRaft(event.raftPk.toString())
    }

    @Subscribe
    fun joinRaftFailed(event: JoinRaftFailedEvent) {
        ViewUtils.makeAlertDialog(
            this,
            R.string.oops_title,
            R.string.oops_default_message,
            R.string.ok,
            { dialog, _ ->
                dialog.dismiss()
            }
        ).show()
    }

    @Subscribe
    fun joinRaftSuccess(event: JoinRaftSuccessEvent) {
        navHostFragment.getCurrentFragment { currentFragment ->
            when (currentFragment) {
                is SectionDetailFragment -> {
                    if (viewModel.invitedRoom != null) {
                        // With an invited room, joining the raft goes on to joining that room.
                        // Otherwise loading ends and the raft front page opens, which requires
                        // invitedRaft to be set.
                        viewModel.joinChannel(viewModel.invitedRoom!!.pk.toString())
                    } else {
                        hideBaseLoading()
                        currentFragment.navigateToRaftFrontPageFragment(viewModel.invitedRaft!!.pk.toInt())
                    }
                }
                is RaftFrontPageFragment -> {
                    // The front page handles the join itself, and any other current fragment
                    // ignores the event.
                    currentFragment.onJoinRaftSuccess()
                }
            }
        }
    }

    @Subscribe
    fun onJoinChannel(event: JoinChannel) {
        navHostFragment.getCurrentFragment { currentFragment ->
            when (currentFragment) {
                is InvitedByBottomSheetFragment -> {
                    // The same room-or-front-page rule as in joinRaftSuccess, applied to each
                    // fragment that can start a channel join.
                    if (viewModel.invitedRoom != null) {
                        viewModel.joinChannel(viewModel.invitedRoom!!.pk.toString())
                    } else {
                        hideBaseLoading()
                        currentFragment.navigateToRaftFrontPageFragment(viewModel.invitedRaft!!.pk.toInt())
                    }
                }
                is ChatRoomsFragment -> {
                    if (viewModel.invitedRoom != null) {
                        viewModel.joinChannel(viewModel.invitedRoom!!.pk.toString())
                    } else {
                        hideBaseLoading()
                        currentFragment.navigateToRaftFrontPageFragment(viewModel.invitedRaft!!.pk.toInt())
                    }
                }
                is RaftChannelFragment -> {
                    // Unlike the branches above, this one has no fallback. Without an invited room
                    // nothing happens, and the loading overlay is not hidden here.
                    if (viewModel.invitedRoom != null) {
                        viewModel.joinChannel(viewModel.invitedRoom!!.pk.toString())
                    }
                }
            }
        }
    }

    @Subscribe
    fun onJoinChannelSuccess(event: JoinChannelSuccessEvent) {
        // Navigation happens only when there is still an invited room. If it is null, a successful
        // join leaves the screen unchanged.
        viewModel.invitedRoom?.let {
            navigateToGroupChat(it.pk.toInt(),  ChatUtils.getChatRoomName(it), false)
        }
    }

    @Subscribe
    fun onJoinChannelFailed(event: JoinChannelFailedEvent) {
        ViewUtils.makeAlertDialog(
            this,
            R.string.oops_title,
            R.string.oops_default_message,
            R.string.ok,
            { dialog, _ ->
                dialog.dismiss()
            }
        ).show()
    }

    @Subscribe
    fun onOpenCommunitySwitcher(event: OpenCommunitySwitcherEvent) {
        val communities = sharedPreferences.ownProfile?.communities
        communities?.let {
            val preAuthorizedCommunities = viewModel.getPreAuthorizedCommunities()
            val codeAccessCommunities = sharedPreferences.ownProfile?.codeAccessCommunities
            // The switcher opens only when communities, pre-authorized communities and code-access
            // communities are all known. Otherwise the event is dropped.
            if (preAuthorizedCommunities != null && codeAccessCommunities != null) {
                // Falls back to the home community when none is active, and at least one of them
                // must be non-null.
                val activeCommunity = profile.activeCommunity ?: profile.homeCommunity
                // The current community is recorded as previous before the sheet offers a new one.
                viewModel.setPreviousCommunity(activeCommunity!!)
                val fragment = CommunitiesBottomSheetFragment(
                    activeCommunity.pk,
                    communities,
                    preAuthorizedCommunities,
                    codeAccessCommunities
                )
                fragment.show(supportFragmentManager, fragment.tag)
            }
        }
    }

    @Subscribe
    fun onChangeActiveCommunity(event: ChangeActiveCommunityEvent) {
        showWaitOverlay()
        // The previous community comes from the event when given, else from the stored profile. It
        // is recorded before the new community is requested.
        if (event.activeCommunity != null) {
            viewModel.setPreviousCommunity(event.activeCommunity)
        } else {
            viewModel.setPreviousCommunity(sharedPreferences.ownProfile.activeCommunity)
        }
        viewModel.getCommunityToSetActive(event.community)
    }

    /**
     * This overload shares its name with the one above. Otto picks the subscriber by the event's
     * parameter type, so both receive events.
     */
    @Subscribe
    fun onChangeActiveCommunity(event: ChangeActiveCommunityReceivedEvent) {
        viewModel.setActiveCommunity(event.community)
        // Analytics are tracked only once the change has been received and applied.
        trackActivityCommunityChanged(event.community)
    }

    @Subscribe
    fun onCommunitySelected(event: CommunitySelectedEvent) {
        showBaseLoading()
        viewModel.fetchCommunityDetail(event.community)
    }

    fun showEventsFeed() {
        binding.bottomNavigationView.selectedItemId = R.id.eventsFragment
    }
}
