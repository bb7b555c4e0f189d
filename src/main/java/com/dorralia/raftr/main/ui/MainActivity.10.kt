package com.dorralia.raftr.main.ui

import android.content.Intent
import android.net.Uri
import androidx.activity.result.ActivityResultLauncher
import androidx.core.net.toUri
import androidx.core.util.Pair
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.fragment.findNavController
import com.squareup.otto.Subscribe
import com.dorralia.raftr.R
import com.dorralia.raftr.activities.CropPhotoActivity
import com.dorralia.raftr.activities.WebViewActivity
import com.dorralia.raftr.analytics.Analytics
import com.dorralia.raftr.analytics.home.TrackHome
import com.dorralia.raftr.analytics.posts.TrackPosts
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.base.BaseActivityKt
import com.dorralia.raftr.common.extensions.getCurrentFragment
import com.dorralia.raftr.common.permissions.Permissions
import com.dorralia.raftr.events.FetchExpandedUrlSuccessEvent
import com.dorralia.raftr.events.FetchLinksProfileFailedEvent
import com.dorralia.raftr.events.FetchLinksProfileSuccessEvent
import com.dorralia.raftr.events.FetchLinksRaftEvent
import com.dorralia.raftr.events.FetchLinksRaftFailedEvent
import com.dorralia.raftr.events.FetchLinksRaftSuccessEvent
import com.dorralia.raftr.events.FetchLinksRoomEvent
import com.dorralia.raftr.events.FetchLinksRoomFailedEvent
import com.dorralia.raftr.events.FetchLinksRoomSuccessEvent
import com.dorralia.raftr.events.HelperStartHomeActivity
import com.dorralia.raftr.events.HelperStartPost
import com.dorralia.raftr.events.SearchRaftTopicEvent
import com.dorralia.raftr.events.home.MarkdownLinkClickedEvent
import com.dorralia.raftr.events.post.BookmarkPostEvent
import com.dorralia.raftr.events.post.RemoveBookmarkPostEvent
import com.dorralia.raftr.events.post.TaskMembersClickEvent
import com.dorralia.raftr.events.posts.CreateCustomOptionEvent
import com.dorralia.raftr.events.posts.PollCustomDuplicatedEvent
import com.dorralia.raftr.events.posts.PollCustomOptionFailedEvent
import com.dorralia.raftr.events.posts.TakePhotoCustomOptionEvent
import com.dorralia.raftr.events.posts.VoteOtherOptionEvent
import com.dorralia.raftr.events.profile.ShowSearchResultsCompanyIndustryEvent
import com.dorralia.raftr.events.profile.ShowSearchResultsJobFilterEvent
import com.dorralia.raftr.events.profile.ShowSearchResultsLocationEvent
import com.dorralia.raftr.events.raftsettings.ShowBannedMembersEvent
import com.dorralia.raftr.events.raftsettings.ShowRestrictedMembersEvent
import com.dorralia.raftr.events.search.ShowSearchResultsScreenEvent
import com.dorralia.raftr.events.userprofile.SearchClassYearEvent
import com.dorralia.raftr.fragments.InvitedByBottomSheetFragment
import com.dorralia.raftr.utils.ChatUtils
import com.dorralia.raftr.utils.DataUtils
import com.dorralia.raftr.utils.FileUtils
import com.dorralia.raftr.utils.IntentUtils
import com.dorralia.raftr.utils.isAllowedExternalLink
import com.dorralia.raftr.utils.isFacebookLink
import com.dorralia.raftr.utils.parseLink
import com.dorralia.raftr.utils.StatusChoices
import com.dorralia.raftr.utils.ViewUtils
import com.dorralia.raftr.views.PollOtherOptionBottomSheetFragment
import java.io.File

/**
 * Hosts the main navigation graph and reacts to Otto bus events: link handling, helper deep-link
 * flows, search and member screens, bookmarks and custom poll options. Handlers must stay public
 * with one event parameter for Otto to find them. Handlers sharing a name
 * (showSearchResultsScreen, onDuplicatedPendingOption) are told apart by their event type.
 */
class MainActivity : BaseActivityKt() {

    lateinit var navHostFragment: NavHostFragment
    /**
     * Both launchers are lateinit and must be assigned before any handler that launches them runs.
     * Activity result launchers also have to be registered before the activity is started.
     */
    private lateinit var requestCameraPermissionLauncher: ActivityResultLauncher<Array<String>>
    private lateinit var cropActivityResult: ActivityResultLauncher<Intent>
    @Subscribe
    fun onMarkdownLinkClicked(event: MarkdownLinkClickedEvent) {
        val linkWebView = event.link!!
        // The order of checks matters. A short link is expanded through the view model before
        // anything is opened, and the final branch opens any link that matched no earlier rule in
        // the in-app web view.
        if (linkWebView.contains("https://go.shortlink.example")) {
            val shortenedUrl = Uri.parse(linkWebView)
            // The last path segment is sent as the key to expand. For example, ".../abc" sends
            // "abc". A link without a path fails the non-null assertion.
            viewModel.fetchExtendedUrl(shortenedUrl.lastPathSegment!!)
        } else if (DataUtils.isZoomUrl(linkWebView)) {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(linkWebView)
            startActivity(intent)
        } else if (linkWebView.isFacebookLink) {
            startActivity(IntentUtils.getFacebookIntent(this, linkWebView))
        } else if (linkWebView.isAllowedExternalLink()) {
            startActivity(Intent(Intent.ACTION_VIEW, linkWebView.toUri()))
        } else {
            val webIntent = Intent(this, WebViewActivity::class.java)
            webIntent.putExtra("title", "")
            webIntent.putExtra("url", linkWebView)
            startActivity(webIntent)
        }
    }

    @Subscribe
    fun onFetchExpandedUrl(event: FetchExpandedUrlSuccessEvent) {
        val baseUrl = event.response.url
        val destinationUrl = event.response.absoluteUrl
        // If both the requested and the resolved URL still point at the short-link host, expansion
        // is requested again from baseUrl's last segment. Otherwise baseUrl, not absoluteUrl, is
        // handed to parseLink.
        if (baseUrl!!.contains("https://go.shortlink.example") && destinationUrl!!.contains(
                "https://go.shortlink.example")) {
            val shortenedUrl = Uri.parse(baseUrl)
            viewModel.fetchExtendedUrl(shortenedUrl.lastPathSegment!!)
        } else {
            parseLink(baseUrl)
        }
    }

    @Subscribe
    fun onHelperFetchRaft(event: FetchLinksRaftEvent) {
        // userPk is stored before the fetch starts, so it is already set when the result event
        // arrives.
        viewModel.userPk = event.userPk
        viewModel.fetchRaftForHelper(event.raftPk)
    }

    @Subscribe
    fun onHelperFetchRoom(event: FetchLinksRoomEvent) {
        viewModel.userPk = event.userPk
        viewModel.fetchRoomForHelper(event.roomPk!!)
    }

    @Subscribe
    fun onHelperUrl(event: HelperStartHomeActivity) {
        startActivity(Intent(Intent.ACTION_VIEW, DataUtils.checkForScheme(event.url).toUri()))
    }

    @Subscribe
    fun onFetchRaftFailed(event: FetchLinksRaftFailedEvent) {
        ViewUtils.showErrorDialog(this, getString(R.string.oops_default_message))
    }

    @Subscribe
    fun onFetchRoomFailed(event: FetchLinksRoomFailedEvent) {
        ViewUtils.showErrorDialog(this, getString(R.string.oops_default_message), )
    }

    @Subscribe
    fun onFetchUserFailed(event: FetchLinksProfileFailedEvent) {
        ViewUtils.showErrorDialog(this, getString(R.string.oops_default_message))
    }

    @Subscribe
    fun onFetchRaftSuccess(event: FetchLinksRaftSuccessEvent) {
        // Raft and room invites share this handler. retrievingRoomData true means the raft was
        // fetched only to get its follow state for a room invite, so the invite sheet is shown for
        // viewModel.room.
        if (viewModel.retrievingRoomData) {
            navigateToInvitedBy(null, viewModel.room, event.raft.isFollowing, profile.name)
        } else {
            // A raft the user doesn't follow and that has a leader triggers a profile fetch before
            // the invite sheet. Any other raft is opened directly.
            if (!event.raft.isFollowing && event.raft.leaderPk != null) {
                viewModel.raft = event.raft
                viewModel.retrievingRoomData = true
                viewModel.fetchProfileForHelper()
            } else {
                navigateToRaft(event.raft.pk, -1)
            }
        }
    }

    @Subscribe
    fun onFetchRoomSuccess(event: FetchLinksRoomSuccessEvent) {
        // A room where the user has no rank starts the invite flow. The room is stored and the
        // flag set before the profile fetch, because onFetchUserSuccess reads them.
        if (event.room.myRank == StatusChoices.NONE) {
            viewModel.room = event.room
            viewModel.retrievingRoomData = true
            viewModel.fetchProfileForHelper()
        }
        else {
            navigateToGroupChat(event.room.pk.toInt(), ChatUtils.getChatRoomName(event.room), false)
        }
    }

    @Subscribe
    fun onFetchUserSuccess(event: FetchLinksProfileSuccessEvent) {
        // A stored room means the room flow is still in progress, so its raft is fetched next and
        // the sheet is shown from onFetchRaftSuccess. A room without a raft fails the assertion.
        if (viewModel.room != null) {
            viewModel.fetchRaftForHelper(viewModel.room!!.raft!!.pk)
        } else {
            navigateToInvitedBy(viewModel.raft, null, false, profile.name)
        }
    }

    @Subscribe
    fun onHelperStartPost(event: HelperStartPost) {
        navigateToPost(event.postId, false, false, event.taskId, event.itemId)
    }

    private fun navigateToGroupChat(roomPk: Int, roomName: String?, isFromDeepLink: Boolean) {
        navHostFragment.getCurrentFragment { fragment ->
            fragment.findNavController().navigate(
                MainNavigationDirections.actionGlobalGroupChat(roomPk, roomName, isFromDeepLink))
        }
    }
    private fun navigateToRaft(raftPk: Int, raftFeatureDefault: Int) {
        navHostFragment.getCurrentFragment { fragment ->
            fragment.findNavController().navigate(
                MainNavigationDirections.actionGlobalRaft(raftPk, raftFeatureDefault))
        }
    }

    private fun navigateToInvitedBy(raft: Raft?, room: Room?, isFollowingRaft: Boolean, userName: String) {
        // A room takes precedence over a raft. The chosen one is kept on the view model while the
        // sheet is shown.
        if (room != null) {
            viewModel.invitedRoom = room
            val dialog = InvitedByBottomSheetFragment(isFollowingRaft, room, userName)
            dialog.show(supportFragmentManager, dialog.tag)
        } else {
            viewModel.invitedRaft = raft
            val dialog = InvitedByBottomSheetFragment(raft, userName)
            dialog.show(supportFragmentManager, dialog.tag)
        }
    }

    private fun navigateToPost(postPk: String, autoCheckIn: Boolean, autoCheckOut: Boolean, taskId: String, itemId: String) {
        navHostFragment.getCurrentFragment { fragment ->
            fragment.findNavController().navigate(
                MainNavigationDirections.actionGlobalPost(postPk, autoCheckIn, autoCheckOut, taskId, itemId))
        }
    }

    @Subscribe
    fun onBookmarkPost(event: BookmarkPostEvent) {
        viewModel.bookmarkPost(event.pk)
        // The analytics event is sent right after the bookmark request, whatever its outcome.
        // Removing a bookmark sends no analytics event.
        trackBookmarkPost(event.post)
    }

    private fun trackBookmarkPost(post: Post) {
        Analytics.with(this).track(TrackPosts.onPostBookmarked(profile, post))
    }

    private fun trackHomeViewed(homePage: String, postType: String? = null) {
        Analytics.with(this).track(TrackHome.onHomeViewed(profile, homePage, postType))
    }

    @Subscribe
    fun onRemoveBookmarkPost(event: RemoveBookmarkPostEvent) {
        viewModel.removeBookmarkPost(event.pk)
    }

    @Subscribe
    fun onShowTaskMembers(event: TaskMembersClickEvent) {
        navHostFragment.getCurrentFragment { fragment ->
            fragment.findNavController().navigate(
                MainNavigationDirections.actionGlobalTaskMembers(event.postPk, event.taskPk))
        }
    }

    @Subscribe
    fun showSearchResultScreen(event: ShowSearchResultsScreenEvent) {
        navHostFragment.getCurrentFragment { fragment ->
            fragment.findNavController().navigate(
                MainNavigationDirections.actionGlobalSearchResults(event.query))
        }
    }

    @Subscribe
    fun showSearchResultScreen(event: SearchRaftTopicEvent) {
        navHostFragment.getCurrentFragment { fragment ->
            fragment.findNavController().navigate(
                MainNavigationDirections.actionGlobalSearchRaftTopic(event.topic))
        }
    }

    @Subscribe
    fun showSearchResultsScreen(event: ShowSearchResultsLocationEvent) {
        navHostFragment.getCurrentFragment { fragment ->
            fragment.findNavController().navigate(
                MainNavigationDirections.actionGlobalSearchResultsLocation(event.location))
        }
    }

    @Subscribe
    fun showSearchResultsScreen(event: ShowSearchResultsCompanyIndustryEvent) {
        navHostFragment.getCurrentFragment { fragment ->
            fragment.findNavController().navigate(
                MainNavigationDirections.actionGlobalSearchResultsCompanyIndustry(event.companyIndustry))
        }
    }

    @Subscribe
    fun showSearchResultsScreen(event: ShowSearchResultsJobFilterEvent) {
        navHostFragment.getCurrentFragment { fragment ->
            fragment.findNavController().navigate(
                MainNavigationDirections.actionGlobalSearchResultsJobFilter(event.jobFilter))
        }
    }

    @Subscribe
    fun showSearchResultsScreen(event: SearchClassYearEvent) {
        navHostFragment.getCurrentFragment { fragment ->
            fragment.findNavController().navigate(
                MainNavigationDirections.actionGlobalSearchClassYear(event.classYear))
        }
    }

    @Subscribe
    fun showBannedMembersScreen(event: ShowBannedMembersEvent) {
        navHostFragment.getCurrentFragment { fragment ->
            fragment.findNavController().navigate(
                MainNavigationDirections.actionGlobalBannedMembers(event.raftPk))
        }
    }

    @Subscribe
    fun showRestrictedMembersScreen(event: ShowRestrictedMembersEvent) {
        navHostFragment.getCurrentFragment { fragment ->
            fragment.findNavController().navigate(
                MainNavigationDirections.actionGlobalRestrictedMembers(event.raftPk))
        }
    }

    @Subscribe
    fun onVoteOtherOption(event: VoteOtherOptionEvent) {
        val dialog = PollOtherOptionBottomSheetFragment(event.author, event.poll, event.pendingOptions, event.raft)
        dialog.show(supportFragmentManager, dialog.tag)
    }

    @Subscribe
    fun onDuplicatedPendingOption(event: PollCustomDuplicatedEvent) {
        // Loading is hidden before the dialog is shown. The failure event below only hides loading
        // and shows no message.
        hideBaseLoading()
        ViewUtils.makeAlertDialog(this, R.string.cannot_add_mote_option, R.string.poll_pending_option_duplicated_text,
            R.string.ok, {dialogInterface, _ -> dialogInterface.dismiss()}
        ).show()
    }

    @Subscribe
    fun onDuplicatedPendingOption(event: PollCustomOptionFailedEvent) {
        hideBaseLoading()
    }

    @Subscribe
    fun onCreateCustomOption(event: CreateCustomOptionEvent) {
        // With media, the image is loaded from memory and goes through uploadPullImage. Without
        // media, the vote is sent with a null image.
        if (event.media != null) {
            viewModel.uploadPullImage(event.poll, event.text, FileUtils.getImageFromMemory(this, event.media), event.raft)
        } else {
            viewModel.voteCustomOption(event.poll, event.text, null, event.raft)
        }
    }

    /**
     * The lock is this activity instance. A null file shows the generic error dialog instead of
     * starting the crop.
     */
    @Synchronized
    fun copyFileAndSetSelected(nameAndContent: Pair<String, File>) {
        if (nameAndContent.second == null) {
            ViewUtils.makeAlertDialog(this, R.string.oops_title, R.string.oops_default_message,
                R.string.ok, {dialogInterface, _ -> dialogInterface.dismiss()}
            ).show()
        } else {
            startImageCrop(Uri.fromFile(nameAndContent.second))
        }
    }

    fun startImageCrop(photoUri: Uri) {
        val intent = Intent(this, CropPhotoActivity::class.java)
        intent.putExtra("media_uri", photoUri)
        intent.putExtra("crop_mode", "square ratio")
        // The cropped result comes back through cropActivityResult, not onActivityResult.
        cropActivityResult.launch(intent)
    }

    @Subscribe
    fun onTakePhotoCustomOption(event: TakePhotoCustomOptionEvent) {
        // The photo is taken directly only when camera permission is already held. Otherwise the
        // permission request launcher is started instead.
        if (Permissions.hasCameraPermission(this)){
            onTakePollPhoto()
        } else {
            requestCameraPermissionLauncher.launch(Permissions.cameraPermissions)
        }
    }
}
