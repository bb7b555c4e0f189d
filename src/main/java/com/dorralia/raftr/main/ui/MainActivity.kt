package com.dorralia.raftr.main.ui

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentSender
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.CalendarContract
import android.provider.CalendarContract.Events
import android.text.InputFilter
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.core.util.Pair
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.NavigationUI
import androidx.recyclerview.widget.RecyclerView
import coil3.load
import coil3.request.transformations
import coil3.svg.SvgDecoder
import coil3.transform.CircleCropTransformation
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.squareup.otto.Subscribe
import com.dorralia.raftr.R
import com.dorralia.raftr.RaftrApplication
import com.dorralia.raftr.activities.ChannelSettingsTutorialActivity
import com.dorralia.raftr.activities.ChannelSettingsTutorialFinishedEvent
import com.dorralia.raftr.activities.ChooseChannelActivity
import com.dorralia.raftr.activities.CodeInputActivity
import com.dorralia.raftr.activities.CropPhotoActivity
import com.dorralia.raftr.activities.FullScreenVideoActivity
import com.dorralia.raftr.activities.NotificationsTutorialActivity
import com.dorralia.raftr.activities.Reactions
import com.dorralia.raftr.activities.RemoveContentActivity
import com.dorralia.raftr.activities.SelectPersonaActivity
import com.dorralia.raftr.activities.WebViewActivity
import com.dorralia.raftr.adapters.CheckableBigTopicAdapter
import com.dorralia.raftr.analytics.Analytics
import com.dorralia.raftr.analytics.Identify
import com.dorralia.raftr.analytics.Track
import com.dorralia.raftr.analytics.common.TrackProfile
import com.dorralia.raftr.analytics.events.TrackEvents
import com.dorralia.raftr.analytics.home.TrackHome
import com.dorralia.raftr.analytics.navigation.TrackNavigation
import com.dorralia.raftr.analytics.nudges.TrackNudge
import com.dorralia.raftr.analytics.posts.TrackPosts
import com.dorralia.raftr.analytics.rafts.TrackRafts
import com.dorralia.raftr.api.entities.Notification
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.api.entities.Tooltip
import com.dorralia.raftr.api.entities.TooltipData
import com.dorralia.raftr.api.entities.body.SharpEditResize
import com.dorralia.raftr.api.entities.body.SharpEdits
import com.dorralia.raftr.api.entities.profile.Community
import com.dorralia.raftr.base.BaseActivityKt
import com.dorralia.raftr.base.BasePresenter
import com.dorralia.raftr.base.LoadingState
import com.dorralia.raftr.campusapp.AppConnection
import com.dorralia.raftr.channel.ui.RaftChannelFragment
import com.dorralia.raftr.chatRooms.ui.ChatRoomsFragment
import com.dorralia.raftr.common.ListSubtype
import com.dorralia.raftr.common.activityResults.ActivityResults
import com.dorralia.raftr.common.extensions.getCurrentFragment
import com.dorralia.raftr.common.extensions.getSerializableCompat
import com.dorralia.raftr.common.permissions.Permissions
import com.dorralia.raftr.composer.AnnouncementComposerActivity
import com.dorralia.raftr.composer.EventComposerActivity
import com.dorralia.raftr.composer.ListComposerActivity
import com.dorralia.raftr.composer.PollComposerActivity
import com.dorralia.raftr.composer.PostComposerActivity
import com.dorralia.raftr.composer.RePostComposerActivity
import com.dorralia.raftr.databinding.ActivityMainBinding
import com.dorralia.raftr.databinding.EventActionBarBinding
import com.dorralia.raftr.databinding.TooltipHomeTourSkippedBinding
import com.dorralia.raftr.events.AddCareerClickEvent
import com.dorralia.raftr.events.ChatChannelInfoShareClicked
import com.dorralia.raftr.events.CommentPostClicked
import com.dorralia.raftr.events.DeletePostClicked
import com.dorralia.raftr.events.EditCareerClickEvent
import com.dorralia.raftr.events.EditEducationClickEvent
import com.dorralia.raftr.events.EditPostClicked
import com.dorralia.raftr.events.ErrorForSnackBarEvent
import com.dorralia.raftr.events.ExploreNotificationClicked
import com.dorralia.raftr.events.FetchExpandedUrlSuccessEvent
import com.dorralia.raftr.events.FetchLinksProfileFailedEvent
import com.dorralia.raftr.events.FetchLinksProfileSuccessEvent
import com.dorralia.raftr.events.FetchLinksRaftEvent
import com.dorralia.raftr.events.FetchLinksRaftFailedEvent
import com.dorralia.raftr.events.FetchLinksRaftSuccessEvent
import com.dorralia.raftr.events.FetchLinksRoomEvent
import com.dorralia.raftr.events.FetchLinksRoomFailedEvent
import com.dorralia.raftr.events.FetchLinksRoomSuccessEvent
import com.dorralia.raftr.events.FollowRaft
import com.dorralia.raftr.events.ForceHideWaitOverlayEvent
import com.dorralia.raftr.events.GetProfileFromPushSuccessEvent
import com.dorralia.raftr.events.HelperStartHomeActivity
import com.dorralia.raftr.events.HelperStartPost
import com.dorralia.raftr.events.InterestedClicked
import com.dorralia.raftr.events.InterestedDetailClicked
import com.dorralia.raftr.events.InviteUserFailedEvent
import com.dorralia.raftr.events.JoinChannel
import com.dorralia.raftr.events.JoinChannelFailedEvent
import com.dorralia.raftr.events.JoinChannelSuccessEvent
import com.dorralia.raftr.events.MemberFollow
import com.dorralia.raftr.events.MemberUnfollow
import com.dorralia.raftr.events.NoInternetConnectionEvent
import com.dorralia.raftr.events.NotRaftMemberEvent
import com.dorralia.raftr.events.NotificationClickedEvent
import com.dorralia.raftr.events.NotificationsScreenClicked
import com.dorralia.raftr.events.NotificationsSettingsClickedEvent
import com.dorralia.raftr.events.OnHelpButtonClicked
import com.dorralia.raftr.events.OnImageClicked
import com.dorralia.raftr.events.OnRaftClicked
import com.dorralia.raftr.events.OnSearchBarClicked
import com.dorralia.raftr.events.OnShareClick
import com.dorralia.raftr.events.OnVideoClicked
import com.dorralia.raftr.events.PermissionDeniedEvent
import com.dorralia.raftr.events.PostClicked
import com.dorralia.raftr.events.ProfileClicked
import com.dorralia.raftr.events.RaftFrozenErrorEvent
import com.dorralia.raftr.events.RaftNotificationClickEvent
import com.dorralia.raftr.events.RoomClickedEvent
import com.dorralia.raftr.events.SearchRaftTopicEvent
import com.dorralia.raftr.events.SendInterestSuccessEvent
import com.dorralia.raftr.events.ShortUrlFailedEvent
import com.dorralia.raftr.events.ShortUrlSuccessEvent
import com.dorralia.raftr.events.ShowNotRaftMemberDialogEvent
import com.dorralia.raftr.events.ThumbsDelete
import com.dorralia.raftr.events.ThumbsDown
import com.dorralia.raftr.events.ThumbsUp
import com.dorralia.raftr.events.ThumbsVoteFailedEvent
import com.dorralia.raftr.events.UnsubscribeFromEmailSuccessEvent
import com.dorralia.raftr.events.channelevents.ShareChannelEventClicked
import com.dorralia.raftr.events.channelfiles.ShowChannelFilesEvent
import com.dorralia.raftr.events.checkin.ShowCheckInEvent
import com.dorralia.raftr.events.createraft.CreateRaftSuccessEvent
import com.dorralia.raftr.events.createraft.StartCreateRaftEvent
import com.dorralia.raftr.events.eventscomponent.OpenEventsMapEvent
import com.dorralia.raftr.events.eventscomponent.OpenExploreMapEvent
import com.dorralia.raftr.events.eventsfeed.NavigateToPostsFeedEvent
import com.dorralia.raftr.events.explore.InterestEventCardClickedEvent
import com.dorralia.raftr.events.explore.InterestEventCardSuccessEvent
import com.dorralia.raftr.events.explore.InterestEventOwnerEvent
import com.dorralia.raftr.events.explore.OpenPostDetailEvent
import com.dorralia.raftr.events.explore.RaftCardOptionsClickEvent
import com.dorralia.raftr.events.exploretopics.OnExploreTopicClicked
import com.dorralia.raftr.events.home.AddNoteToPinClickedEvent
import com.dorralia.raftr.events.home.ChangeActiveCommunitySuccessEvent
import com.dorralia.raftr.events.home.ConfirmPostDeleteEvent
import com.dorralia.raftr.events.home.CreateMessageEvent
import com.dorralia.raftr.events.home.DiscoverEventsClickedEvent
import com.dorralia.raftr.events.home.ExploreSectionOpenedEvent
import com.dorralia.raftr.events.home.HomeBadgeChangeEvent
import com.dorralia.raftr.events.home.MarkTooltipViewedEvent
import com.dorralia.raftr.events.home.MarkdownLinkClickedEvent
import com.dorralia.raftr.events.home.NavigateBackEvent
import com.dorralia.raftr.events.home.NavigationCreateClickedEvent
import com.dorralia.raftr.events.home.OpenCommunitySwitcherEvent
import com.dorralia.raftr.events.home.PinPostClickedEvent
import com.dorralia.raftr.events.home.PinPostFailedEvent
import com.dorralia.raftr.events.home.PinPostSuccessEvent
import com.dorralia.raftr.events.home.PostNoteToPinnedPost
import com.dorralia.raftr.events.home.RefreshJoinedContentEvent
import com.dorralia.raftr.events.home.RemoveNoteFromPinClickedEvent
import com.dorralia.raftr.events.home.ShowChangedCommunityMessageEvent
import com.dorralia.raftr.events.home.StartBookmarksEvent
import com.dorralia.raftr.events.home.StartChannelEventsEvent
import com.dorralia.raftr.events.home.StartChannelInfoEvent
import com.dorralia.raftr.events.home.StartChannelMemberListEvent
import com.dorralia.raftr.events.home.StartChannelPollsEvent
import com.dorralia.raftr.events.home.StartChannelRequestsEvent
import com.dorralia.raftr.events.home.StartChatRoomsScreenEvent
import com.dorralia.raftr.events.home.StartCreateChannelEvent
import com.dorralia.raftr.events.home.StartGroupChatScreenEvent
import com.dorralia.raftr.events.home.StartInvitePeopleEvent
import com.dorralia.raftr.events.home.StartMediaGalleryEvent
import com.dorralia.raftr.events.home.StartRaftInfoScreenEvent
import com.dorralia.raftr.events.home.StartRaftPostsScreenEvent
import com.dorralia.raftr.events.home.StartSectionDetailScreenEvent
import com.dorralia.raftr.events.home.UnPinPostSuccessEvent
import com.dorralia.raftr.events.home.UnpinPostClickedEvent
import com.dorralia.raftr.events.messages.OpenNotificationSettingsEvent
import com.dorralia.raftr.events.messages.RoomFailedEvent
import com.dorralia.raftr.events.messages.RoomReceivedEvent
import com.dorralia.raftr.events.newpost.ChangeDefaultRaft
import com.dorralia.raftr.events.newpost.EditPost
import com.dorralia.raftr.events.newpost.ContentCreationRestrictedEvent
import com.dorralia.raftr.events.newpost.DialogCreateAnnouncementEvent
import com.dorralia.raftr.events.newpost.DialogCreateAttachmentForRoomEvent
import com.dorralia.raftr.events.newpost.DialogCreateCameraForRoomEvent
import com.dorralia.raftr.events.newpost.DialogCreateChecklistEvent
import com.dorralia.raftr.events.newpost.DialogCreateDirectoryEvent
import com.dorralia.raftr.events.newpost.DialogCreateEvent
import com.dorralia.raftr.events.newpost.DialogCreateEventForRoomEvent
import com.dorralia.raftr.events.newpost.DialogCreateGifForRoomEvent
import com.dorralia.raftr.events.newpost.DialogCreateGuideEvent
import com.dorralia.raftr.events.newpost.DialogCreateMediaForRoomEvent
import com.dorralia.raftr.events.newpost.DialogCreatePollEvent
import com.dorralia.raftr.events.newpost.DialogCreatePollForRoomEvent
import com.dorralia.raftr.events.newpost.DialogCreatePostEvent
import com.dorralia.raftr.events.newpost.DialogCreateVirtualTourEvent
import com.dorralia.raftr.events.notifications.UpdateNotificationCategoryTypeMuteUntil
import com.dorralia.raftr.events.post.BookmarkPostEvent
import com.dorralia.raftr.events.post.OnPostRaftClicked
import com.dorralia.raftr.events.post.OpenListLocationsMapEvent
import com.dorralia.raftr.events.post.PostProfileClicked
import com.dorralia.raftr.events.post.RemoveBookmarkPostEvent
import com.dorralia.raftr.events.post.SharePostClickedEvent
import com.dorralia.raftr.events.post.TaskMembersClickEvent
import com.dorralia.raftr.events.posts.AdminDeletePostEvent
import com.dorralia.raftr.events.posts.CreateCustomOptionEvent
import com.dorralia.raftr.events.posts.ExportEventToCalendarEvent
import com.dorralia.raftr.events.posts.HideGlobalWaitOverlayEvent
import com.dorralia.raftr.events.posts.NavigateToEventsFeedEvent
import com.dorralia.raftr.events.posts.OpenCommentView
import com.dorralia.raftr.events.posts.PollCustomDuplicatedEvent
import com.dorralia.raftr.events.posts.PollCustomOptionFailedEvent
import com.dorralia.raftr.events.posts.RefreshHomePostsEvent
import com.dorralia.raftr.events.posts.SeeAllPopularPostsFeedRaftsEvent
import com.dorralia.raftr.events.posts.SeeAllYourPostsFeedRaftsEvent
import com.dorralia.raftr.events.posts.SelectImageCustomOptionEvent
import com.dorralia.raftr.events.posts.ShowGlobalWaitOverlayEvent
import com.dorralia.raftr.events.posts.ShowTrendingFeedEvent
import com.dorralia.raftr.events.posts.TakePhotoCustomOptionEvent
import com.dorralia.raftr.events.posts.ToggleYoursPostsFeedHotEvent
import com.dorralia.raftr.events.posts.TopicsClickedEvent
import com.dorralia.raftr.events.posts.VoteOtherOptionEvent
import com.dorralia.raftr.events.privategroups.NavigateChatWithGroup
import com.dorralia.raftr.events.profile.ActivityClickedEvent
import com.dorralia.raftr.events.profile.ShowSearchResultsCompanyIndustryEvent
import com.dorralia.raftr.events.profile.ShowSearchResultsJobFilterEvent
import com.dorralia.raftr.events.profile.ShowSearchResultsLocationEvent
import com.dorralia.raftr.events.raftfp.JoinRaftFailedEvent
import com.dorralia.raftr.events.raftfp.JoinRaftSuccessEvent
import com.dorralia.raftr.events.raftfp.OpenMembersViewEvent
import com.dorralia.raftr.events.raftfp.OpenRaftSettingsEvent
import com.dorralia.raftr.events.raftfp.PendingProductEmailSuccessEvent
import com.dorralia.raftr.events.raftfp.StartRaftLevelEventsScreenEvent
import com.dorralia.raftr.events.raftinfo.ShareRaftClickedEvent
import com.dorralia.raftr.events.raftsettings.OpenEditFieldEvent
import com.dorralia.raftr.events.raftsettings.OpenMemberManagementEvent
import com.dorralia.raftr.events.raftsettings.OpenRaftJoinRequestsEvent
import com.dorralia.raftr.events.raftsettings.OpenRaftPendingInvitationsEvent
import com.dorralia.raftr.events.raftsettings.OpenRaftPrivacyEvent
import com.dorralia.raftr.events.raftsettings.OpenRaftTopicAndCategoryEvent
import com.dorralia.raftr.events.raftsettings.ShowBannedMembersEvent
import com.dorralia.raftr.events.raftsettings.ShowContentSettingsEvent
import com.dorralia.raftr.events.raftsettings.ShowMoreSettingsEvent
import com.dorralia.raftr.events.raftsettings.ShowRestrictedMembersEvent
import com.dorralia.raftr.events.search.ShowSearchResultsScreenEvent
import com.dorralia.raftr.events.sharepost.ShareOutsideRaftrEvent
import com.dorralia.raftr.events.sharepost.ShareToRaftEvent
import com.dorralia.raftr.events.upcomingevents.OpenEventsFeedEvent
import com.dorralia.raftr.events.userprofile.ChangeActiveCommunityEvent
import com.dorralia.raftr.events.userprofile.ChangeActiveCommunityReceivedEvent
import com.dorralia.raftr.events.userprofile.CommunityDetailReceivedEvent
import com.dorralia.raftr.events.userprofile.CommunitySelectedEvent
import com.dorralia.raftr.events.userprofile.DMFilesClickedEvent
import com.dorralia.raftr.events.userprofile.EditPhoneClickEvent
import com.dorralia.raftr.events.userprofile.EditProfileEvent
import com.dorralia.raftr.events.userprofile.ExploreRaftsClickedEvent
import com.dorralia.raftr.events.userprofile.GetProfileSuccessEvent
import com.dorralia.raftr.events.userprofile.JoinAnotherCommunityEvent
import com.dorralia.raftr.events.userprofile.OpenAllFriendsEvent
import com.dorralia.raftr.events.userprofile.OpenProfileFieldEditEvent
import com.dorralia.raftr.events.userprofile.SearchClassYearEvent
import com.dorralia.raftr.events.userprofile.SupportClickEvent
import com.dorralia.raftr.events.userprofile.UpdateBottomNavigationProfileImageEvent
import com.dorralia.raftr.eventsfeed.SavedInterestBottomSheetFragment
import com.dorralia.raftr.explore.BadgesNudgeClickEvent
import com.dorralia.raftr.explore.BadgesNudgeViewedEvent
import com.dorralia.raftr.explore.ChannelSettingsNudgeClickEvent
import com.dorralia.raftr.explore.ChannelSettingsNudgeViewedEvent
import com.dorralia.raftr.explore.CommunitySwitcherNudgeClickEvent
import com.dorralia.raftr.explore.CommunitySwitcherNudgeViewedEvent
import com.dorralia.raftr.explore.EditProfileNudgeViewedEvent
import com.dorralia.raftr.explore.EventInterestNudgeClickEvent
import com.dorralia.raftr.explore.EventInterestNudgeViewedEvent
import com.dorralia.raftr.explore.ExploreFragment
import com.dorralia.raftr.explore.HomeTourNudgeViewedEvent
import com.dorralia.raftr.explore.NotificationsNudgeClickEvent
import com.dorralia.raftr.explore.NotificationsNudgeViewedEvent
import com.dorralia.raftr.explore.NudgeViewedEvent
import com.dorralia.raftr.explore.PendingDMInviteNudgeClickEvent
import com.dorralia.raftr.explore.PendingDMInviteNudgeViewedEvent
import com.dorralia.raftr.explore.PostReactionNudgeClickEvent
import com.dorralia.raftr.explore.PostReactionNudgeViewedEvent
import com.dorralia.raftr.explore.PostsTourNudgeViewedEvent
import com.dorralia.raftr.explore.ProfileTourNudgeViewedEvent
import com.dorralia.raftr.explore.RaftCardBottomSheetFragment
import com.dorralia.raftr.fragments.CreateMessageFragment
import com.dorralia.raftr.fragments.EventsFragment
import com.dorralia.raftr.fragments.InvitedByBottomSheetFragment
import com.dorralia.raftr.fragments.MyProfileFragment
import com.dorralia.raftr.fragments.NotificationsFragment
import com.dorralia.raftr.fragments.PostsFragment
import com.dorralia.raftr.fragments.RaftFrontPageFragment
import com.dorralia.raftr.fragments.RaftPostsFragment
import com.dorralia.raftr.fragments.RaftSettingsFragment
import com.dorralia.raftr.fragments.SearchResultsFragment
import com.dorralia.raftr.fragments.SectionDetailFragment
import com.dorralia.raftr.fragments.UserProfileFragment
import com.dorralia.raftr.fullscreenmedia.FullScreenImagesActivity
import com.dorralia.raftr.globalCreate.GlobalCreateBottomSheetDialog
import com.dorralia.raftr.home.ui.HomeFragment
import com.dorralia.raftr.importantnudge.AlertMessageBottomSheetFragment
import com.dorralia.raftr.importantnudge.model.AlertMessage
import com.dorralia.raftr.isolatedview.IsolatedViewFragment
import com.dorralia.raftr.nudge.UserNudge
import com.dorralia.raftr.postsfeed.PostsTypeFilterBottomSheetFragment
import com.dorralia.raftr.supportcenter.SupportCenterBottomSheetFragment
import com.dorralia.raftr.userevent.model.UserEvents
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.ChatUtils
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.DataUtils
import com.dorralia.raftr.utils.EntityUtils
import com.dorralia.raftr.utils.FileUtils
import com.dorralia.raftr.utils.ImagePicker
import com.dorralia.raftr.utils.IntentHelper
import com.dorralia.raftr.utils.IntentUtils
import com.dorralia.raftr.utils.NotificationMatcher
import com.dorralia.raftr.utils.SAFHelper
import com.dorralia.raftr.utils.SharpUtils
import com.dorralia.raftr.utils.StatusChoices
import com.dorralia.raftr.utils.ThemeUtils
import com.dorralia.raftr.utils.UserPreferences
import com.dorralia.raftr.utils.ViewUtils
import com.dorralia.raftr.utils.getRaftFromProfile
import com.dorralia.raftr.utils.isAllowedExternalLink
import com.dorralia.raftr.utils.isFacebookLink
import com.dorralia.raftr.utils.isSVG
import com.dorralia.raftr.utils.loadUsingSharp
import com.dorralia.raftr.utils.parseLink
import com.dorralia.raftr.utils.setUpEventInterests
import com.dorralia.raftr.views.CommunitiesBottomSheetFragment
import com.dorralia.raftr.views.PollOtherOptionBottomSheetFragment
import com.dorralia.raftr.views.SharePostBottomSheetFragment
import com.dorralia.raftr.views.UserInteractionBottomSheetFragment
import java.io.File
import java.io.IOException
import java.io.Serializable
import java.util.Calendar
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.viewModel
import timber.log.Timber
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView
import uk.co.deanwild.materialshowcaseview.ShowcaseTooltip

/**
 * Main screen. Its bus subscribers route clicks, pushes and admin actions to the
 * current fragment, the composer, or the remove-content flow.
 */
class MainActivity : BaseActivityKt() {

    /**
     * Supplied by Koin's viewModel delegate, so it outlives configuration changes, and exposed to
     * the base class through the override; every network call, the loading state and the
     * multi-step flow fields go through this one instance.
     */
    public override val viewModel: MainViewModel by viewModel()
    /**
     * Created in onCreate and used only there, to ask Play whether an immediate in-app update
     * should start.
     */
    private lateinit var appUpdateManager: AppUpdateManager
    lateinit var binding: ActivityMainBinding
    /**
     * Assigned from R.id.nav_host_home in both setupNavController and checkDefaultPageNavigation.
     * Nearly every handler reaches the screen on top through its getCurrentFragment extension, so
     * this must be set before any bus event or state arrives.
     */
    lateinit var navHostFragment: NavHostFragment
    /**
     * Kept so updateGlobalCreate can tell an open create sheet about a community switch; it stays
     * null until the first NavigationCreateClickedEvent builds a sheet.
     */
    private var globalCreateBottomSheetDialog: GlobalCreateBottomSheetDialog? = null

    /**
     * setupNavController runs again on every profile update, and this flag makes sure the
     * destination listener is added to the NavController only once, so tab views are not tracked
     * twice per change.
     */
    private var destinationListenerAdded = false

    val safHelper = SAFHelper()

    /**
     * Posted by showDeletedCommunitySnackBar with a 6000 ms delay to hide the custom snackbar;
     * held as a field so every posting uses this same Runnable.
     */
    private var deleteCommunityCallback: Runnable = Runnable {
        binding.snackBar.root.visibility = View.GONE
    }

    /**
     * All result launchers are created as fields because registerForActivityResult must be called
     * before the activity reaches STARTED. Each one forwards the raw result to
     * Permissions.checkPermissions or ActivityResults.checkResult together with a callback built
     * from this activity.
     */
    private val requestGalleryPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            Permissions.checkPermissions(it, requestGalleryPermissionCallback(this))
        }
    /**
     * Launched by onTakePhotoCustomOption only when the camera permission is missing.
     */
    private val requestCameraPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            Permissions.checkPermissions(it, requestCameraPermissionCallback(this))
        }
    /**
     * Launched by onTakePollPhoto with the capture intent that writes to the file created there.
     */
    private val cameraActivityResult =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            ActivityResults.checkResult(it, cameraResultCallback(this))
        }
    /**
     * Launched by onSelectPollPhoto with the gallery picker intent.
     */
    private val galleryActivityResult =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            ActivityResults.checkResult(it, galleryResultCallback(this))
        }
    /**
     * Launched by startImageCrop; unlike the launchers around it, its callback is the
     * cropResultCallback property rather than one built from this activity on each result.
     */
    private val cropActivityResult =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            ActivityResults.checkResult(it, cropResultCallback)
        }

    /**
     * Shared by onCommunityDetailReceived (persona picker) and onJoinAnotherCommunity (code
     * input), so both join flows end in the same communityJoinedResultCallback.
     */
    private val communityJoinedActivityResult =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            ActivityResults.checkResult(it, communityJoinedResultCallback(this))
        }

    /**
     * Handle the result from a shared Event
     */
    private val shareEventActivityResult =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            ActivityResults.checkResult(it, shareEventResultCallback(this))
        }

    /**
     * Handle the result of a new post made
     */
    private val newPostActivityResult =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // Every composer started for a result returns here: edits, reposts and contextual
            // creates. Results that arrive through onActivityResult under POSTS_CONTEXTUAL_CREATE
            // are passed to the same callback, so both paths handle a new post identically.
            ActivityResults.checkResult(it, newPostResultCallback(this))
        }

    /**
     * The order of steps matters: the binding is inflated and set before setupNavController and
     * checkDefaultPageNavigation look up the nav host and the bottom bar, and state collection
     * begins only after the nav host exists, so state handlers can always reach a current
     * fragment.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupNavController()
        checkDefaultPageNavigation()

        // Analytics identity and the stored date format are set only when a saved profile has an
        // active community; a profile without one is left unidentified and keeps the previous date
        // format.
        if (sharedPreferences.ownProfile != null) {
            val ownProfile = sharedPreferences.ownProfile
            if (ownProfile.activeCommunity != null) {
                Analytics.with(this).identify(
                    Identify(
                        ownProfile.analyticsId,
                        ownProfile.email,
                        ownProfile.activeCommunity!!.name,
                        ownProfile.activeCommunity!!.demographic.name,
                        ownProfile.graduationYear,
                    )
                )
                UserPreferences.getInstance()
                    .dateFormat = sharedPreferences.ownProfile.dateFormat
            }
        }

        // Every unviewed tooltip whose shortname matches the onboarding tooltip is marked viewed,
        // so duplicate entries are all cleared; without the extra nothing is marked.
        if (intent.getBooleanExtra("onboading_completed", false)) {
            val tooltips = profile.unviewedTooltipObjs
            for (tooltip in tooltips) {
                if (tooltip.shortname == TooltipData.ONBOARDING.shortname) {
                    viewModel.markTooltipViewed(tooltip.pk)
                }
            }
        }

        // Play answers asynchronously. Only when an update is available and an IMMEDIATE update is
        // allowed does the blocking update flow start, with UPDATE_APP_REQUEST as its request
        // code; a failed intent send is only printed, and the app carries on.
        appUpdateManager = AppUpdateManagerFactory.create(this)
        val appUpdateInfo = appUpdateManager.appUpdateInfo
        appUpdateInfo.addOnSuccessListener { appInfo ->
            if (appInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                &&
                // an immediate update is allowed
                appInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
            ) {
                try {
                    appUpdateManager.startUpdateFlowForResult(
                        appInfo,
                        AppUpdateType.IMMEDIATE,
                        this,
                        UPDATE_APP_REQUEST,
                    )
                } catch (e: IntentSender.SendIntentException) {
                    e.printStackTrace()
                }
            }
        }
        // launchWhenStarted suspends collection while the activity is below STARTED, so
        // handleMainState, reached through statesCollector, never shows dialogs or touches
        // fragments while the screen is stopped.
        lifecycleScope.launchWhenStarted {
            viewModel.statesAsFlow.collect(statesCollector(this@MainActivity))
        }

        // The only place the progress overlay changes visibility: showBaseLoading and
        // hideBaseLoading just push a LoadingState, and this observer maps Loading to VISIBLE and
        // every other state to GONE.
        viewModel.loadingState.observe(this) {
            binding.progressOverlay.visibility = if (it == LoadingState.Loading) View.VISIBLE else View.GONE
        }
        // Their results come back as OnNudgesFetched and OnAlertMessagesFetched states, handled by
        // onNudgesFetched and onAlertMessagesFetched.
        viewModel.fetchNudges()
        viewModel.getAlertMessages()
    }

    /**
     * Runs on every return to this screen, so colours, the nav avatar, counts, communities and
     * tooltips refresh each time, and analyzeIntent reads the intent again; that is why
     * analyzeIntent removes each extra it has acted on.
     */
    override fun onResume() {
        super.onResume()
        setupUi()
        val ownProfile = sharedPreferences.ownProfile
        setCustomNavigationView(ownProfile)
        viewModel.apply {
            this.fetchNotificationsCount()
            // Unread messages are counted for the active community, or for the home community when
            // no community is active.
            this.fetchPersonalUnreadMessagesCount(
                (sharedPreferences.ownProfile.activeCommunity
                    ?: sharedPreferences.ownProfile.homeCommunity).pk,
            )
            this.fetchNonMemberRafts()
            this.refreshCommunities()
            this.fetchTooltips(sharedPreferences.ownProfile)
        }
        analyzeIntent()
    }

    /** The Posts feed's quick create asks for its permissions through this activity. */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The request code is forwarded only when allPermissionsGranted accepts the results, and
        // only to a PostsFragment on top; any other outcome does nothing here.
        if (allPermissionsGranted(grantResults)) {
            navHostFragment.getCurrentFragment { (it as? PostsFragment)?.onPermissionsGranted(requestCode) }
        }
    }

    /** The results of what this activity started: a leader's removal, and the Posts feed's quick create (camera, gallery, composer). */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // The post removed in RemoveContentActivity comes back with the result and leaves the
            // feed it was chosen in.
            DELETE_POST_REQUEST -> if (resultCode == RESULT_OK) {
                // Relies on onAdminDeletePost having stored the feed's adapter in
                // viewModel.currentAdapter before it started RemoveContentActivity; a missing post
                // extra or a null adapter makes this a no-op.
                data?.getSerializableCompat("post", Post::class.java)?.let { viewModel.currentAdapter?.remove(it) }
            }
            // Success here means RESULT_OK; the intent is passed as is, including null.
            POSTS_CONTEXTUAL_CREATE -> newPostResultCallback(this).invoke(resultCode == RESULT_OK, data)
            // Only a successful pick reaches the fragment; the Uri passed on is null when the
            // result carries no data.
            ADD_MEDIA_REQUEST_CODE -> if (resultCode == RESULT_OK) {
                navHostFragment.getCurrentFragment { (it as? PostsFragment)?.onMediaResult(data?.data) }
            }
        }
    }

    /**
     * Reads the launching intent in a fixed order: a data link, then the home_navigation code,
     * then at most one notification target from the else-if chain, then the not-community-member
     * alert. Because onResume calls this on every resume, each value is cleared or removed after
     * it is read.
     */
    private fun analyzeIntent() {
        // A link that opened the app (handed on by the splash) is read once: a short link is
        // expanded first, as a tapped one is, any other is parsed.
        intent.data?.toString()?.let { link ->
            intent.data = null
            // Only the last path segment of a short link is sent for expansion, e.g. a path ending
            // in /abc12 sends abc12, and the reply is handled in onFetchExpandedUrl; a short link
            // with no path segment fails the !! check.
            if (link.contains("https://go.shortlink.example")) viewModel.fetchExtendedUrl(Uri.parse(link).lastPathSegment!!) else parseLink(link)
        }
        // A missing extra reads as 1, which equals HOME_EXPLORE and has no branch below, so a
        // plain launch changes nothing; removing the extra now makes later resumes fall back to
        // that same default.
        val homeNavigation = intent.getIntExtra("home_navigation", 1)
        intent.removeExtra("home_navigation")
        when (homeNavigation) {
            HOME_POSTS -> {
                binding.bottomNavigationView.selectedItemId = R.id.postsFragment
            }
            // The active community is saved as previousCommunity before the switch is requested,
            // so onActiveCommunityChanged can compare old and new and show the undo snackbar only
            // when they differ.
            HOME_CHANGE_ACTIVE_COMMUNITY -> {
                showWaitOverlay()
                val communityToSetActiveFromNotification = intent.getSerializableExtra("community") as Community
                viewModel.previousCommunity = profile.activeCommunity
                viewModel.getCommunityToSetActive(communityToSetActiveFromNotification)
                val communityName = intent.getStringExtra("communityName")
                // The name may be null; it is formatted into the deleted-account message exactly
                // as received.
                showDeletedCommunitySnackBar(communityName)
            }
            HOME_CHATROOM -> {
                // A missing room_pk becomes 0 and a missing room_name an empty string; both go
                // straight to the global group-chat action with isFromDeepLink true.
                val roomPk = intent.getIntExtra("room_pk", 0)
                val roomName = intent.getStringExtra("room_name") ?: ""
                navigateToGroupChat(roomPk, roomName, true)
            }
            HOME_DM -> {
                // The third argument is one of the pushType values that
                // onGetProfileFromPushSuccessEvent branches on; a missing user_pk is sent as an
                // empty string.
                viewModel.getProfileById(intent.getStringExtra("user_pk") ?: "", null, "notification_message")
            }
            HOME_RAFT -> {
                val raftPk = intent.getIntExtra("raft_pk", 0)
                // Without a raft_feature extra, RAFT_FEATURE_DEFAULT (-1) is passed; a missing
                // raft_pk becomes 0.
                val raftFeatureDefault = intent.getIntExtra("raft_feature", RAFT_FEATURE_DEFAULT)
                navigateToRaft(raftPk, raftFeatureDefault)
            }
            HOME_EVENTS -> {
                binding.bottomNavigationView.selectedItemId = R.id.eventsFragment
            }
            HOME_UNSUBSCRIBE -> {
                viewModel.unsubscribeFromEmail()
            }
            HOME_SETTINGS -> {
                navigateToNotificationSettingsFragment()
            }
            HOME_NEW_POST -> {
                bus.post(NavigationCreateClickedEvent())
            }
            HOME_INVITED_BY -> {
                // A room invitation wins over a raft invitation. The chosen room or raft is kept
                // in the view model, where joinRaftSuccess and onJoinChannel read it after the
                // sheet's button is tapped.
                val invitedRoom = intent.getSerializableExtra("room") as Room?
                intent.removeExtra("room")
                if (invitedRoom != null) {
                    viewModel.invitedRoom = invitedRoom
                    val invitedByBottomSheetFragment = InvitedByBottomSheetFragment(
                        isFollowingRaft = intent.getBooleanExtra("is_following_raft", false),
                        room = invitedRoom,
                        userName = intent.getStringExtra("user_name") ?: ""
                    )
                    invitedByBottomSheetFragment.show(supportFragmentManager, invitedByBottomSheetFragment.tag)
                } else {
                    // Without a room the raft extra may also be null; the sheet is shown with
                    // whatever raft value was found.
                    val invitedRaft = intent.getSerializableExtra("raft") as Raft?
                    viewModel.invitedRaft = invitedRaft
                    val invitedByBottomSheetFragment = InvitedByBottomSheetFragment(
                        invitedRaft,
                        userName = intent.getStringExtra("user_name") ?: ""
                    )
                    invitedByBottomSheetFragment.show(supportFragmentManager, invitedByBottomSheetFragment.tag)
                }
            }
        }
        // Only the first non-empty extra in this chain is acted on. For a post, check_in and
        // auto_check_out default to false, and the three post extras are removed before the
        // request so they cannot fire again.
        if (!TextUtils.isEmpty(intent.getStringExtra("notification_post"))) {
            val notificationPostPk = intent.getStringExtra("notification_post")
            val itemId = intent.getStringExtra("item_id")
            val taskId = intent.getStringExtra("task_id")
            intent.removeExtra("notification_post")
            intent.removeExtra("item_id")
            intent.removeExtra("task_id")
            if (notificationPostPk != null) {
                // The matching OnPostFetchedFromNotifications state later opens the post through
                // onPostFetchedFromNotifications and navigateToPost.
                viewModel.getPostForNotification(notificationPostPk, intent.getBooleanExtra("check_in", false), intent.getBooleanExtra("auto_check_out", false), itemId, taskId)
            }
        } else if (!TextUtils.isEmpty(intent.getStringExtra("notification_raft"))) {
            // The raft id arrives as a string and is converted with toInt, which throws on a
            // non-numeric value. Only the four tab fragments react; on any other screen the extra
            // is still removed and nothing opens.
            val notificationRaftId = intent.getStringExtra("notification_raft")?.toInt() ?: 0
            intent.removeExtra("notification_raft")
            navHostFragment.getCurrentFragment { currentFragment ->
                when (currentFragment) {
                    is HomeFragment -> currentFragment.navigateToRaftFrontPageFragment(notificationRaftId, RAFT_FEATURE_DEFAULT, false, false)
                    is ExploreFragment -> currentFragment.navigateToRaftFrontPageFragment(notificationRaftId, RAFT_FEATURE_DEFAULT, false, false)
                    is EventsFragment -> currentFragment.navigateToRaftFrontPageFragment(notificationRaftId)
                    is PostsFragment -> currentFragment.navigateToRaft(notificationRaftId)
                }
            }
        } else if (!TextUtils.isEmpty(intent.getStringExtra("notification_profile"))) {
            // The pushType tells onGetProfileFromPushSuccessEvent to show the profile rather than
            // open a chat.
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
            // The message pk, 0 when absent, travels with the room id so the chat can be opened at
            // that message.
            viewModel.getChatRoom(
                intent.getStringExtra("notification_message_room") ?: "",
                intent.getIntExtra("notification_message_pk", 0)
            )
            intent.removeExtra("notification_message_room")
        } else if (!TextUtils.isEmpty(intent.getStringExtra("notifications_request_room"))) {
            // Request notifications open the channel requests screen at index 0 and suggestion
            // notifications at index 1; only the four tab fragments handle either.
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
            // Unlike the request branch, the suggestion extra is read and removed inside the
            // callback, so it is consumed only when the callback actually runs.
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
        // The extra is removed before the dialog is built, so the alert appears once per launch
        // even though this method runs on every resume.
        if (intent.getBooleanExtra("not_community_member", false)) {
            intent.removeExtra("not_community_member")
            ViewUtils.makeAlertDialog(this, R.string.nothing_to_see_here, R.string.raft_from_another_community, R.string.ok, null).show()
        }
    }

    /**
     * Shows the custom snackbar in binding.snackBar without its action button: the progress bar
     * starts at 0 and animates for 6000 ms, and deleteCommunityCallback hides the bar after the
     * same 6000 ms, so bar and countdown finish together.
     */
    private fun showDeletedCommunitySnackBar(communityName: String?) {
        val handler = Handler(Looper.getMainLooper())
        binding.snackBar.progressBar.progress = 0
        // clipToOutline clips child views, such as the progress bar, to the outline of the root's
        // background.
        binding.snackBar.root.clipToOutline = true
        binding.snackBar.message.text = getString(R.string.deleted_account_alert, communityName)
        binding.snackBar.actionButton.visibility = View.GONE
        binding.snackBar.root.visibility = View.VISIBLE
        getAnimationForProgressBar(binding.snackBar.progressBar).start()
        handler.postDelayed(deleteCommunityCallback, 6000)
    }

    private fun getAnimationForProgressBar(progressBar: ProgressBar): ObjectAnimator {
        // Animates the progress property from its current value, set to 0 by the caller, up to
        // 1000 along a decelerating curve; the 6000 ms duration matches the hide delay in
        // showDeletedCommunitySnackBar.
        val animation: ObjectAnimator = ObjectAnimator.ofInt(progressBar, "progress", 1000)
        animation.duration = 6000
        animation.interpolator = DecelerateInterpolator()
        return animation
    }

    /**
     * Only HomeFragment and NotificationsFragment can open notification settings; the two safe
     * casts exclude each other, so at most one call runs, and on any other screen the request is
     * ignored.
     */
    private fun navigateToNotificationSettingsFragment() {
        navHostFragment.getCurrentFragment { currentFragment ->
            (currentFragment as? HomeFragment)?.navigateToNotificationsSettingsFragment()
            (currentFragment as? NotificationsFragment)?.navigateToNotificationsSettingsFragment()
        }
    }

    /**
     * Applies the colours from getColorStateList to both text and icons of the bottom bar; it runs
     * on resume and after a community switch so the bar shows the current ColorHelper colour.
     */
    private fun setupUi() {
        val colorStateList = getColorStateList()
        binding.bottomNavigationView.itemTextColor = colorStateList
        binding.bottomNavigationView.itemIconTintList = colorStateList
    }

    /**
     * Dispatch point for every MainState collected in onCreate. Each state goes to exactly one
     * handler, which stores data, shows feedback, or hands the carried profile or post to the
     * current fragment.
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

    /**
     * All alerts go into one bottom sheet: tapping one opens its link, and dismissing the sheet
     * spotlights the notifications button. Every alert is marked read as soon as the sheet is
     * shown, not when the user reads it; an empty list shows nothing and marks nothing.
     */
    private fun onAlertMessagesFetched(alertMessages: List<AlertMessage>) {
        if (alertMessages.isNotEmpty()) {
            val alertMessageBottomSheetFragment = AlertMessageBottomSheetFragment.newInstance(
                alertMessages as ArrayList<AlertMessage>,
                { alertMessage -> openAlertMessageAction(alertMessage) },
                { onDismissAlertMessages() })
            alertMessageBottomSheetFragment.show(supportFragmentManager, alertMessageBottomSheetFragment.tag)
        }
        alertMessages.forEach { alertMessage -> viewModel.markAlertAsRead(alertMessage) }
    }

    /**
     * Spotlights the notifications button with a circle over a half-transparent black mask and a
     * custom tooltip; the target is null whenever HomeFragment is not on top.
     */
    private fun onDismissAlertMessages() {
        val builder = MaterialShowcaseView.Builder(this)
            .withCircleShape()
            .setMaskColour(ContextCompat.getColor(this, R.color.black_50))
            .setTarget(notificationsButtonView)

        val tooltip = getAlertMessagesTooltip(builder)
        builder.setToolTip(tooltip).build().show(this)
    }

    /**
     * Asks the current fragment for its notifications button and returns it; the value stays null
     * unless that fragment is a HomeFragment.
     */
    private val notificationsButtonView: View?
        get() {
            var notificationsButtonView: View? = null
            navHostFragment.getCurrentFragment { currentFragment ->
                if (currentFragment is HomeFragment) {
                    notificationsButtonView = currentFragment.getNotificationsButtonView()
                }
            }
            return notificationsButtonView
        }

    /**
     * Reuses the home-tour-skipped tooltip layout, filled with the alert messages title and
     * description.
     */
    private fun getAlertMessagesTooltip(showcaseViewBuilder: MaterialShowcaseView.Builder): ShowcaseTooltip {
        val tooltipView = TooltipHomeTourSkippedBinding.inflate(LayoutInflater.from(this), null, false)
        tooltipView.tooltipTitle.text = getString(R.string.you_wont_miss_a_thing)
        tooltipView.tooltipDescription.text = getString(R.string.alert_messages_tooltip)
        tooltipView.tooltipClose.setOnClickListener { showcaseViewBuilder.build().hide() }
        return ShowcaseTooltip.build(this).customView(tooltipView.root)
    }

    private fun openAlertMessageAction(alertMessage: AlertMessage) {
        // A null link becomes an empty string before IntentUtils builds the URL intent.
        startActivity(IntentUtils.getUrlIntent(alertMessage.link ?: ""))
    }

	/**
	 * Starts the home tour if the launching intent asked for it and hands the
	 * fetched nudges to the fragment currently on top of the nav host.
	 */
	private fun onNudgesFetched(nudges: List<UserNudge>?) {
		// A null nudge list does nothing at all, including skipping a requested home tour.
		nudges?.let {

			// startHomeTour waits 250 ms in a coroutine, so the nudges below reach the current
			// fragment before the tour begins.
			if (intent.getBooleanExtra("start_home_tour", false)) {
				startHomeTour()
			}

			navHostFragment.getCurrentFragment(onNudgesFetchedAction(it))
		}
	}

	/**
	 * Only non-null lists are stored; a null reply leaves the connections that setupNavController
	 * removed before fetching still removed.
	 */
	private fun onAppConnectionsFetched(appConnections: List<AppConnection>?) {
		appConnections?.let {
			sharedPreferences.appConnections = it
		}
	}

	/**
	 * Shows the profile tooltip in its bottom-right-arrow form: the left arrow and top separator
	 * are hidden, the bottom ones shown. backgroundColor arrives without a leading #, so one is
	 * prepended, e.g. FF8800 becomes #FF8800; Color.parseColor throws on any value it cannot read.
	 */
	private fun onTooltipFetched(tooltip: Tooltip) {
		binding.profileTooltip.root.visibility = View.VISIBLE
		binding.profileTooltip.tooltipContainer.background.setColorFilter(Color.parseColor("#" + tooltip.backgroundColor), PorterDuff.Mode.SRC_ATOP)
		binding.profileTooltip.tooltipTriangleLeft.visibility = View.GONE
		binding.profileTooltip.tooltipSeparator.visibility = View.GONE
		binding.profileTooltip.tooltipBottomSeparator.visibility = View.VISIBLE
		binding.profileTooltip.tooltipTriangleBottomRight.visibility = View.VISIBLE
		binding.profileTooltip.tooltipTriangleBottomRight.setColorFilter(Color.parseColor("#${tooltip.backgroundColor}"), PorterDuff.Mode.SRC_ATOP)
		binding.profileTooltip.tooltipTitle.text = tooltip.title
		binding.profileTooltip.tooltipText.text = tooltip.text

		// Both buttons first mark the tooltip viewed and hide it through dismissTooltip; the
		// positive one then opens the user's own profile through onProfileClicked with the stored
		// name and avatar URL.
		binding.profileTooltip.tooltipPositiveButton.text = getString(R.string.tooltip_complete_profile)
		binding.profileTooltip.tooltipPositiveButton.setOnClickListener {
			dismissTooltip(tooltip.pk)
			onProfileClicked(ProfileClicked(sharedPreferences.ownProfile.pk, sharedPreferences.ownProfile.name, sharedPreferences.ownProfile.profileImage.url))
		}
		binding.profileTooltip.tooltipNegativeButton.text = getString(R.string.tooltip_maybe_later)
		binding.profileTooltip.tooltipNegativeButton.setOnClickListener {
			dismissTooltip(tooltip.pk)
		}
	}

	/**
	 * Goes through the same handler as a bus MarkTooltipViewedEvent, so the view model marks the
	 * tooltip by pk either way.
	 */
	private fun dismissTooltip(tooltipId: Int) {
		onMarkTooltipViewed(MarkTooltipViewedEvent(tooltipId))
		binding.profileTooltip.root.visibility = View.GONE
	}

	private fun onPostUpdated(post: Post) {
		navHostFragment.getCurrentFragment(onPostUpdatedAction(post))
	}

	/**
	 * The notification is tracked only when an active community exists, with the post's topic
	 * names and its raft's solution names; the user event is sent in every case, before the
	 * fragment action runs.
	 */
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

	/**
	 * Shown when the post behind a notification cannot be loaded; the try-again button only closes
	 * the dialog.
	 */
	private fun onPostUpdatedForNotificationsFailed() {
		ViewUtils.makeAlertDialog(this, R.string.something_went_wrong, R.string.content_already_deleted, R.string.try_again, DialogInterface.OnClickListener { dialog, _ ->
			dialog.dismiss()
		}).show()
	}

	/**
	 * navigateToPost takes taskId before itemId, so the two are passed in swapped order here to
	 * keep each value in its own slot.
	 */
	private fun onPostFetchedFromNotifications(postId: String, isCheckIn: Boolean, isCheckOut: Boolean, itemId: String, taskId: String) {
		navigateToPost(postId, isCheckIn, isCheckOut, taskId, itemId)
	}

	@SuppressLint("WrongConstant")
	private fun onFetchNonMembersRafts(hasNonMembersRafts: Boolean) {
	    sharedPreferences.hasNonMemberRafts = hasNonMembersRafts
	}

	private fun onGetProfile(profile: Profile, event: NotificationClickedEvent) {
		navHostFragment.getCurrentFragment(onGetProfileAction(profile, event))
	}

	/**
	 * Hands the profile carried by the OnCreateProfileActivityCall state to the current fragment's
	 * action, which decides how to open it.
	 */
	private fun onCreateProfileActivityCall(profile: Profile) {
		navHostFragment.getCurrentFragment(onCreateProfileActivityCallAction(profile))
	}

	/**
	 * Errors from that profile request appear as a long error snackbar with no action button.
	 */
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

	/**
	 * isAdmin stays false for event posts and for posts whose raft is not in the user's own rafts;
	 * otherwise it is true for a leader or co-leader, and the share sheet receives that flag.
	 */
	private fun onShare(post: Post) {
		var isAdmin = false

		val raft = getRaftFromProfile(post.raft.pk, sharedPreferences.ownProfile.myRafts)
		if (post.event == null && raft != null) {
			isAdmin = raft.userIsLeaderOrCoLeader()
		}

		val fragment = SharePostBottomSheetFragment.newInstance(isAdmin, post)
		fragment.show(supportFragmentManager, "SharePostMenu")
	}

	/**
	 * A newly created raft makes the own-raft list stale; the refetched list arrives as the
	 * OnFetchMyRafts state and is saved by onFetchMyRafts.
	 */
	@Subscribe
	fun onCreateRaftSuccess(event: CreateRaftSuccessEvent) {
		viewModel.fetchMyRafts()
	}

	/**
	 * Writes the list into both copies of the own profile, the persisted one and raftrData's
	 * in-memory one, so readers of either see the new rafts.
	 */
	private fun onFetchMyRafts(rafts: List<Raft>) {
		val currentProfile = sharedPreferences.ownProfile
		currentProfile.myRafts = rafts
		sharedPreferences.ownProfile = currentProfile
		raftrData.ownProfile = currentProfile
	}

	/**
	 * Always posts ChangeActiveCommunitySuccessEvent, which makes onChangeActiveCommunitySuccess
	 * refresh the UI; the undo snackbar event follows only when the active community differs from
	 * previousCommunity, e.g. switching from pk 3 to pk 5 shows it, while reselecting 3 does not.
	 */
	private fun onActiveCommunityChanged() {
		val currentProfile = sharedPreferences.ownProfile
		bus.post(ChangeActiveCommunitySuccessEvent())

		if (viewModel.previousCommunity.pk != currentProfile.activeCommunity.pk)
			bus.post(ShowChangedCommunityMessageEvent())
	}

	/**
	 * The default raft is kept in both the persisted preferences and raftrData so either reader
	 * sees the same raft.
	 */
	@Subscribe
	fun onChangeDefaultRaft(event: ChangeDefaultRaft) {
		sharedPreferences.defaultRaft = event.raft
		raftrData.defaultRaft = event.raft
	}

	/**
	 * The old community pk must be read before the new profile is saved, or the comparison would
	 * always see equal values. setupNavController runs last, so the bottom bar gets bound once the
	 * profile has an active community.
	 */
	private fun onUpdatedProfile(profile: Profile, refreshContent: Boolean) {
		val oldActiveCommunityPk = sharedPreferences.ownProfile.activeCommunity.pk
		val newActiveCommunityPk = profile.activeCommunity.pk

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

	/**
	 * The bottom bar is bound to the NavController only when the stored profile has an active
	 * community. With the campus app enabled, stored app connections are removed and fetched
	 * again, and onAppConnectionsFetched saves the new ones.
	 */
	private fun setupNavController() {
		navHostFragment = supportFragmentManager.findFragmentById(R.id.nav_host_home) as NavHostFragment

		sharedPreferences.ownProfile?.activeCommunity?.let {
			if (it.isCampusAppEnabled) {
				sharedPreferences.removeAppConnection()
				viewModel.fetchConnections()
			}

			NavigationUI.setupWithNavController(binding.bottomNavigationView, navHostFragment.navController)

		}

		// The flag is read and set before the listener is added, so every later call skips adding
		// a second one.
		val addDestinationListener = !destinationListenerAdded
		destinationListenerAdded = true
		if (addDestinationListener) navHostFragment.navController.addOnDestinationChangedListener { _, destination, _ ->
			Timber.d("setupNavController: onDestinationChanged: ${destination.label}")
			// Posts-tab views are tracked with the feed filter saved in preferences, e.g. the
			// POLLS filter id tracks subFeedType POLLS, and any other filter value tracks null.
			// Events-tab views also send EVENT_FEED_VIEWED to the view model.
			when (destination.id) {
				R.id.postsFragment -> {
					var subFeedType: String? = null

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

	/**
	 * Looks up the nav host itself. An active community whose defaultPage is 2 opens on the
	 * explore tab; any other value, or no active community, leaves the start tab selected.
	 */
	private fun checkDefaultPageNavigation() {
		navHostFragment = supportFragmentManager.findFragmentById(R.id.nav_host_home) as NavHostFragment

		sharedPreferences.ownProfile?.activeCommunity?.let {
			if (it.defaultPage == 2) {
				binding.bottomNavigationView.selectedItemId = R.id.exploreFragment
			}
		}
	}

	/**
	 * ColorStateList uses the first state set that matches, so the empty set, which matches every
	 * state, must stay last; pressed, focused and checked items get the ColorHelper colour, and
	 * all others grey.
	 */
	private fun getColorStateList(): ColorStateList {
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

	/**
	 * getOrCreateBadge shows a badge on the home tab and reuses one that already exists;
	 * removeBadge clears it.
	 */
	@Subscribe
	fun onHomeBadgeChanged(event: HomeBadgeChangeEvent) {
		if (event.enabled) {
			binding.bottomNavigationView.getOrCreateBadge(R.id.homeFragment)
		} else {
			binding.bottomNavigationView.removeBadge(R.id.homeFragment)
		}
	}

    /**
     * These section handlers pass a prepared action to whatever fragment is on top; which fragment
     * types react is decided inside each action.
     */
    @Subscribe
    fun onSeeAllYourRafts(event: SeeAllYourPostsFeedRaftsEvent) {
        navHostFragment.getCurrentFragment(SeeAllYourRaftsAction)
    }

    @Subscribe
    fun onSeeAllPopularRafts(event: SeeAllPopularPostsFeedRaftsEvent) {
        navHostFragment.getCurrentFragment(SeeAllPopularRaftsAction)
    }

    @Subscribe
    fun onEventsMapsClicked(event: OpenEventsMapEvent) {
        navHostFragment.getCurrentFragment(OpenEventsMapAction(event))
    }

    /**
     * Outside ExploreFragment, the yoursFragment destination is popped when it is the current
     * destination of that fragment's NavController; otherwise nothing changes.
     */
    @Subscribe
    fun onToggleHotFilter(event: ToggleYoursPostsFeedHotEvent) {
        navHostFragment.getCurrentFragment { currentFragment ->
            if (currentFragment !is ExploreFragment) {
                if (currentFragment.findNavController().currentDestination?.id == R.id.yoursFragment) {
                    currentFragment.findNavController().popBackStack()
                }
            }
        }
    }

    @Subscribe
    fun onUpdateNotificationCategoryTypeMuteUntil(event: UpdateNotificationCategoryTypeMuteUntil) {
        Toast.makeText(this@MainActivity, "UpdateNotificationCategoryTypeMuteUntil", Toast.LENGTH_SHORT).show()
    }

    /**
     * The dialog shows the success text with a span from unsubscribedMessage; OK only dismisses
     * it.
     */
    @Subscribe
    fun onUnsubscribeFromEmailSuccess(event: UnsubscribeFromEmailSuccessEvent) {
        ViewUtils.makeAlertDialog(
            this@MainActivity,
            this@MainActivity.getString(R.string.unsubscribe_from_email),
            unsubscribedMessage,
            R.string.ok,
            { di: DialogInterface, i: Int -> di.dismiss() },
            -1,
            null,
            true
        ).show()
    }

    /**
     * The span covers the last nine characters of the success string, so that string needs at
     * least nine characters; e.g. a 40-character string gets the span on indices 31 to 40.
     * UnsubscribedMessageSpan receives the active community's web client URL.
     */
    private val unsubscribedMessage: SpannableStringBuilder
        get() {
            val successfullyUnsubscribed = getString(R.string.successfully_unsubscribed)
            val webClientUrl = sharedPreferences.getOwnProfile().getActiveCommunity().webClientUrl
            val unsubscribedStringBuilder = SpannableStringBuilder()
            unsubscribedStringBuilder.append(successfullyUnsubscribed)
            unsubscribedStringBuilder.setSpan(
                UnsubscribedMessageSpan(webClientUrl, this),
                unsubscribedStringBuilder.length - 9,
                unsubscribedStringBuilder.length,
                0
            )
            return unsubscribedStringBuilder
        }

    /**
     * The pushType values match those passed to getProfileById in analyzeIntent. For
     * notification_profile, the own profile opens profileFragment directly and any other profile
     * first shows a dialog whose visit button opens userProfileFragment; for notification_message
     * the conversation is marked read and loading hidden before the chat opens.
     */
    @Subscribe
    fun onGetProfileFromPushSuccessEvent(event: GetProfileFromPushSuccessEvent) {
        if (event.pushType == "notification_profile") {
            if (event.profile.pk == sharedPreferences.getOwnProfile().pk) {
                navHostFragment.getCurrentFragment { currentFragment ->
                    currentFragment.findNavController().navigate(R.id.profileFragment)
                }
            } else {
                navHostFragment.getCurrentFragment { currentFragment ->
                    ViewUtils.makeAlertDialog(
                        this,
                        getString(R.string.profile),
                        String.format(
                            getString(R.string.this_is_the_profile_of),
                            event.profile.fullName
                        ),
                        R.string.visit,
                        { di: DialogInterface, i: Int ->
                            navHostFragment.navController.navigate(R.id.userProfileFragment, UserProfileFragment.newBundle(event.profile, false))
                        },
                        R.string.dismiss_button_text, { dialogInterface: DialogInterface?, i: Int -> },
                        true
                    ).show()
                }
            }
        } else if (event.pushType == "notification_message") {
            viewModel.markConversationAsRead(event.profile.pk.toInt())
            hideBaseLoading()
            navHostFragment.getCurrentFragment(OpenPushMessageChatAction(event))
        }
    }

    /**
     * The stored own profile is overwritten unless UserProfileFragment is on top, so a profile
     * fetched while that screen shows is not saved as the user's own.
     */
    @Subscribe
    fun onGetProfileSuccessEvent(event: GetProfileSuccessEvent) {
        navHostFragment.getCurrentFragment { currentFragment ->
            if (currentFragment !is UserProfileFragment) {
                sharedPreferences.setOwnProfile(event.profile)
                raftrData.ownProfile = event.profile
            }
        }
    }

    /**
     * The three post-detail handlers differ only in the last argument of
     * PostDetailsFragment.newBundle, which is true only for a comment tap.
     */
    @Subscribe
    fun onPostCommentClicked(event: CommentPostClicked) {
        navHostFragment.getCurrentFragment { currentFragment ->
            currentFragment.findNavController().navigate(R.id.postDetailsFragment, PostDetailsFragment.newBundle(event.post, false, true))
        }
    }

    @Subscribe
    fun onPostClicked(event: PostClicked) {
        navHostFragment.getCurrentFragment { currentFragment ->
            currentFragment.findNavController().navigate(R.id.postDetailsFragment, PostDetailsFragment.newBundle(event.post, false, false))
        }
    }

    /**
     * Otto picks a handler by its parameter type, so this overload of onPostClicked serves
     * OpenPostDetailEvent.
     */
    @Subscribe
    fun onPostClicked(event: OpenPostDetailEvent) {
        navHostFragment.getCurrentFragment { currentFragment ->
            currentFragment.findNavController().navigate(R.id.postDetailsFragment, PostDetailsFragment.newBundle(event.post, false, false))
        }
    }

    /**
     * Routes an activity-feed URL by type: post and complete_checklist take the second path
     * segment as the slug, e.g. path /post/my-slug gives my-slug; room takes the text after room/
     * and before ?utm_source=user, e.g. room/42?utm_source=user gives 42; follow_user takes what
     * follows /profile/. Any other type only switches to the home tab.
     */
    @Subscribe
    fun onActivityClickedEvent(event: ActivityClickedEvent) {
        val url = event.url
        when (event.activityEventType) {
            "post", "complete_checklist" -> {
                val postSlug = Uri.parse(url).pathSegments[1]
                navHostFragment.getCurrentFragment { currentFragment ->
                    currentFragment.findNavController().navigate(R.id.postDetailsFragment, PostDetailsFragment.newBundle(postSlug, isAnnouncement = false, isCommentClicked = false))
                }
                return
            }
            "room" -> {
                val chatPathElements = url!!.split("room/").toTypedArray()
                val roomPk = chatPathElements[1].split("\\?utm_source=user".toRegex()).toTypedArray()[0]
                viewModel.getChatRoom(roomPk, 0)
                return
            }
        }
        if (event.activityEventType == "follow_user") {
            val profilePathElements = url!!.split("/profile/").toTypedArray()
            onProfileClicked(ProfileClicked(profilePathElements[1], "", ""))
            return
        }
        binding.bottomNavigationView.selectedItemId = R.id.homeFragment
    }

    /** The options of a post card in a feed ask to edit it as EditPost. */
    @Subscribe
    fun onEditPost(event: EditPost) = onEditPostClicked(EditPostClicked(event.post, event.post.raft?.pk))

    /**
     * Tracks the edit opening, picks a contextual type and launches the composer that matches the
     * post through newPostActivityResult, with the post itself under edit_post.
     */
    @Subscribe
    fun onEditPostClicked(event: EditPostClicked) {

        val ownProfile = sharedPreferences.getOwnProfile()
        // A value is !is Nothing? exactly when it is non-null, so posts with an event are tracked
        // as event edits and all others as post edits.
        if (event.post.event !is Nothing?) {
            Analytics.with(this).track(
                TrackEvents.onEventEditOpen(ownProfile!!, event.post)
            )
        } else {
            Analytics.with(this).track(
                TrackPosts.onPostEditOpened(ownProfile!!, event.post)
            )
        }

        // An event-less post with a raftPk gives contextual_raft_post and without one
        // contextual_post; an event post gives contextual_raft_event or contextual_event the same
        // way.
        val contextType = if (event.post.event is Nothing?) {
            if (event.raftPk != null) "contextual_raft_post" else "contextual_post"
        } else {
            if (event.raftPk != null) "contextual_raft_event" else "contextual_event"
        }
        val postCreatorIntent = getComposerIntent(event.post)
        postCreatorIntent.putExtra("edit_post", event.post)
        postCreatorIntent.putExtra("contextual_type", contextType)
        newPostActivityResult.launch(postCreatorIntent)
    }

    /**
     * The checks run in order, so a repost that also carries an event or list still opens
     * RePostComposerActivity; posts with none of the three fields use PostComposerActivity.
     */
    private fun getComposerIntent(post: Post): Intent {
        return when {
            post.repost != null -> {
                Intent(this@MainActivity, RePostComposerActivity::class.java)
            }
            post.event != null -> {
                Intent(this@MainActivity, EventComposerActivity::class.java)
            }
            post.contentList != null -> {
                Intent(this@MainActivity, ListComposerActivity::class.java)
            }
            else -> {
                Intent(this@MainActivity, PostComposerActivity::class.java)
            }
        }
    }

    /**
     * Reached from every confirming button in onDeletePostClicked, which post
     * ConfirmPostDeleteEvent on the bus.
     */
    @Subscribe
    fun onConfirmPostDelete(event: ConfirmPostDeleteEvent) {
        viewModel.onConfirmPostDelete(event)
    }

    /**
     * Opens the check-in list through the current fragment's NavController.
     */
    @Subscribe
    fun onShowAdminCheckIn(event: ShowCheckInEvent) {
        navHostFragment.getCurrentFragment { currentFragment ->
            currentFragment.findNavController().navigate(R.id.checkInListFragment)
        }
    }

    /**
     * Chooses how an admin removes a post. A cross-post outside its original raft is only unlinked
     * after a confirm. A recurring child offers this occurrence (remove_parent false) or the whole
     * series (true); a recurring parent goes straight to RemoveContentActivity with remove_parent
     * true; any other post starts it without that extra. Each path stores the adapter and position
     * in the view model first, for onActivityResult and removePostFromAdapter.
     */
    @Subscribe
    fun onAdminDeletePost(event: AdminDeletePostEvent) {
        val post: Post = event.post
        if (post.crosspostedRafts != null && !post.crosspostedRafts.isEmpty() && !post.isOriginalCrosspostRaft!!) {
            ViewUtils.makeAlertDialog(
                this,
                getString(R.string.remove_cross_post),
                getString(R.string.remove_cross_post_message),
                R.string.remove,
                { di: DialogInterface, _: Int ->
                    viewModel.currentAdapter = event.adapter
                    viewModel.currentPosition = event.position
                    // The item is then dropped from currentAdapter at currentPosition right after
                    // the request is made.
                    viewModel.removeCrossPost(post)

                    // Remove post from adapter list
                    viewModel.removePostFromAdapter()
                    di.dismiss()
                },
                R.string.cancel,
                { di: DialogInterface, _: Int -> di.dismiss() },
                false
            ).show()
        } else {
            if (event.post.event != null && !TextUtils.isEmpty(event.post.event.recurrences)) { // event is recurrent
                if (event.post.event.recurrenceParentPk != null) { // is recurrence child
                    ViewUtils.makeAlertDialog(
                        this,
                        R.string.recurring_delete_child_title,
                        R.string.recurring_delete_child_message,
                        R.string.recurring_edit_just_this,
                        { di: DialogInterface, _: Int ->
                            viewModel.currentAdapter = event.adapter
                            viewModel.currentPosition = event.position
                            val removeContentActivity = Intent(this, RemoveContentActivity::class.java)
                            removeContentActivity.putExtra("post", post)
                            removeContentActivity.putExtra("remove_parent", false)
                            startActivityForResult(removeContentActivity, DELETE_POST_REQUEST)

                        },
                        R.string.recurring_edit_all_events,
                        { di: DialogInterface, _: Int ->
                            viewModel.currentAdapter = event.adapter
                            viewModel.currentPosition = event.position
                            val removeContentActivity = Intent(this, RemoveContentActivity::class.java)
                            removeContentActivity.putExtra("post", post)
                            removeContentActivity.putExtra("remove_parent", true)
                            startActivityForResult(removeContentActivity, DELETE_POST_REQUEST)

                        },
                        R.string.post_dialog_negative,
                        { di: DialogInterface, _: Int -> di.dismiss() }
                    ).show()
                } else {
                    viewModel.currentAdapter = event.adapter
                    viewModel.currentPosition = event.position
                    val removeContentActivity = Intent(this, RemoveContentActivity::class.java)
                    removeContentActivity.putExtra("post", post)
                    removeContentActivity.putExtra("remove_parent", true)
                    startActivityForResult(removeContentActivity, DELETE_POST_REQUEST)
                }
            } else {
                viewModel.currentAdapter = event.adapter
                viewModel.currentPosition = event.position
                val removeContentActivity = Intent(this, RemoveContentActivity::class.java)
                removeContentActivity.putExtra("post", post)
                // Non-recurring posts start the removal screen with no remove_parent value at all.
                removeContentActivity.removeExtra("remove_parent")
                startActivityForResult(removeContentActivity, DELETE_POST_REQUEST)
            }

        }
    }

    /**
     * Starts a user delete: the view model is told first, then a dialog that fits the post kind
     * asks for confirmation. Each confirming button posts ConfirmPostDeleteEvent. For a recurring
     * child, the all-events button sends the parent post's pk instead, e.g. child 81 of parent 80
     * deletes 80. Only the non-recurring event dialog shows the loading overlay.
     */
    @Subscribe
    fun onDeletePostClicked(event: DeletePostClicked) {
        viewModel.onDeletePost(event)
        if (event.post.event != null) {
            if (!TextUtils.isEmpty(event.post.event.recurrences)) {
                if (event.post.event.recurrenceParentPk != null) {
                    ViewUtils.makeAlertDialog(
                            this@MainActivity,
                            R.string.recurring_delete_child_title,
                            R.string.recurring_delete_child_message,
                            R.string.recurring_edit_just_this,
                            DialogInterface.OnClickListener { _, _ -> bus.post(ConfirmPostDeleteEvent(event.post.pk.toString(), event.post)) },
                            R.string.recurring_edit_all_events,
                            DialogInterface.OnClickListener { _, _ -> bus.post(ConfirmPostDeleteEvent(event.post.event.recurrenceParentPostPk.toString(), event.post)) },
                            R.string.cancel,
                            DialogInterface.OnClickListener { di, _ -> di.dismiss() })
                            .show()
                } else {
                    ViewUtils.makeAlertDialog(
                            this@MainActivity,
                            R.string.recurring_delete_parent_title,
                            R.string.recurring_delete_parent_message,
                            R.string.ok,
                            DialogInterface.OnClickListener { _, _ -> bus.post(ConfirmPostDeleteEvent(event.post.pk.toString(), event.post)) },
                            R.string.cancel,
                            DialogInterface.OnClickListener { di, _ -> di.dismiss() })
                            .show()
                }
            } else {
                ViewUtils.makeAlertDialog(
                        this@MainActivity,
                        R.string.delete_post_confirmation,
                        R.string.cancel,
                        DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() },
                        R.string.delete,
                        DialogInterface.OnClickListener { dialog, _ ->
                            showBaseLoading()
                            bus.post(ConfirmPostDeleteEvent(event.post.pk.toString(), event.post))
                            dialog.dismiss()
                        })
                        .show()
            }
        } else {
            ViewUtils.makeAlertDialog(
                    this@MainActivity,
                    R.string.delete_post_confirmation,
                    R.string.cancel,
                    DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() },
                    R.string.delete,
                    DialogInterface.OnClickListener { dialog, _ ->
                        bus.post(ConfirmPostDeleteEvent(event.post.pk.toString(), event.post))
                        dialog.dismiss()
                    })
                    .show()
        }
    }

    @Subscribe
    fun onPostNoteToPinnedPost(event: PostNoteToPinnedPost) {
        // Fired by the save button in onAddNoteToPinClicked; pinPk is converted with toInt before
        // it reaches the view model.
        viewModel.postNoteToPinnedPost(
                event.postsAdapter,
                event.post,
                event.pinPk.toInt(),
                event.comment
        )
    }

    @Subscribe
    fun onThumbsVoteFailedEvent(event: ThumbsVoteFailedEvent) {
        Toast.makeText(this, event.exception, Toast.LENGTH_SHORT).show()
    }

    /**
     * Builds the note dialog by hand: a 100-character EditText with side margins inside a
     * FrameLayout. Saving posts PostNoteToPinnedPost, so even an empty note is sent. Button
     * colours are set in the show listener because getButton returns null until the dialog is
     * shown.
     */
    @Subscribe
    fun onAddNoteToPinClicked(event: AddNoteToPinClickedEvent) {
        val builder = AlertDialog.Builder(this, R.style.NeutralButtonsDialogTheme)
        val editText = EditText(this)
        val container = FrameLayout(this)
        val params = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        )
        params.marginStart = resources.getDimensionPixelSize(R.dimen.alert_dialog_margin)
        params.marginEnd = resources.getDimensionPixelSize(R.dimen.alert_dialog_margin)
        editText.layoutParams = params
        editText.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(100))
        editText.hint = getString(R.string.optional)
        container.addView(editText)
        builder.setTitle(getString(R.string.add_a_note))
                .setMessage(getString(R.string.add_a_note_description))
                .setView(container)
                .setCancelable(true)
                .setPositiveButton(getString(R.string.save)) { dialog, _ ->
                    BusProvider.getInstance().post(
                            PostNoteToPinnedPost(
                                    event.adapter,
                                    event.post,
                                    editText.text.toString(),
                                    event.pinPk)
                    )
                    dialog.dismiss()
                }
                .setNegativeButton(getString(android.R.string.cancel)) { dialog, _ -> dialog.dismiss() }

        val dialog = builder.create()
        dialog.setOnShowListener { _ ->

            val positiveButton = dialog!!.getButton(AlertDialog.BUTTON_POSITIVE)
            if (positiveButton != null)
                positiveButton.setTextColor(Color.parseColor(ColorHelper.getPrimaryColor()))

            val negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            if (negativeButton != null)
                negativeButton.setTextColor(ContextCompat.getColor(this, R.color.alert_red))

        }

        dialog.show()
    }

    @Subscribe
    fun onRemoveNoteFromPinClickedEvent(event: RemoveNoteFromPinClickedEvent) {
        viewModel.removeNoteFromPinnedPost(
                event.adapter,
                event.post,
                event.pinPk.toInt()
        )
    }

    /**
     * The overlay shown here is hidden by onPinPostSuccessEvent, onUnPinPostSuccessEvent or
     * onPinPostFailedEvent.
     */
    @Subscribe
    fun onPinPostClicked(event: PinPostClickedEvent) {
        showBaseLoading()
        viewModel.pinPost(
                event.adapter,
                event.raftPk,
                event.post
        )
    }

    @Subscribe
    fun onUnpinPostClicked(event: UnpinPostClickedEvent) {
        showBaseLoading()
        viewModel.unpinPost(
                event.adapter,
                event.raftPk,
                event.post,
                event.isPinnedList
        )
    }

    /**
     * A null post is not tracked; event posts use the admin event track and other posts the admin
     * post track.
     */
    @Subscribe
    fun onPinPostSuccessEvent(event: PinPostSuccessEvent) {
        hideBaseLoading()
        if (event.post != null && event.post.event != null) {
            Analytics.with(this).track(TrackEvents.onAdminEventAction(profile, event.post))
        } else if (event.post != null) {
            Analytics.with(this).track(TrackEvents.onAdminPostAction(profile, event.post))
        }

    }

    @Subscribe
    fun onUnPinPostSuccessEvent(event: UnPinPostSuccessEvent) {
        hideBaseLoading()
    }

    @Subscribe
    fun onPinPostFailedEvent(event: PinPostFailedEvent) {
        hideBaseLoading()
        showErrorSnackbar(getString(R.string.oops_default_message), null, Snackbar.LENGTH_LONG)
    }

    @Subscribe
    fun onThumbsUpClicked(event: ThumbsUp) {
        viewModel.thumbsUp(event)
    }

    @Subscribe
    fun onThumbsDownClicked(event: ThumbsDown) {
        viewModel.thumbsDown(event)
    }

    @Subscribe
    fun onTopReplyDeleteMyVote(event: ThumbsDelete) {
        viewModel.thumbsDelete(event)
    }

    fun onThumbsVoteFailed(event: ThumbsVoteFailedEvent) {
        Toast.makeText(this, event.exception, Toast.LENGTH_SHORT).show()
    }

    /**
     * Raft taps from a post card go through the same path as OnRaftClicked.
     */
    @Subscribe
    fun onRaftClicked(event: OnPostRaftClicked) {
        onRaftClicked(OnRaftClicked(event.raftPk))
    }

    @Subscribe
    fun onRaftCardOptionsClicked(event: RaftCardOptionsClickEvent) {
        val raftCardBottomSheetFragment = RaftCardBottomSheetFragment.newInstance(event.raft)
        raftCardBottomSheetFragment.show(
                supportFragmentManager,
                raftCardBottomSheetFragment.tag
        )
    }

    /**
     * The notification count is refreshed with the event before the current fragment opens the
     * raft.
     */
    @Subscribe
    fun onRaftClicked(event: OnRaftClicked) {
        viewModel.fetchNotificationsCount(event)
        navHostFragment.getCurrentFragment(raftClickedFragmentAction(event))
    }

    /**
     * Handles a tapped in-app notification. Tracking, count refresh, click report and a fragment
     * action run for every type; the type then picks at most one extra step. The loading overlay
     * shown first is left for the later result handlers to hide.
     */
    @Subscribe
    fun onNotificationClicked(event: NotificationClickedEvent) {
        showBaseLoading()
        trackNotificationReceived(event.type, event.notification)

        viewModel.fetchNotificationsCount()

        viewModel.sendNotificationClick(event.clickUrl)

        navHostFragment.getCurrentFragment(notificationClickedFragmentAction(event, this))

        // Media types carry the post id in value; chat, question and mention types carry the room
        // id plus messagePk; the raft joined and request types pass value to getProfile.
        when (event.type) {
            NotificationMatcher.Type.TYPE_GIFS,
            NotificationMatcher.Type.TYPE_IMAGES,
            NotificationMatcher.Type.TYPE_IMGUR -> viewModel.getPostForNotification(event.value.toInt(), event)

            NotificationMatcher.Type.TYPE_CHAT_DIRECT, NotificationMatcher.Type.TYPE_CHAT_GROUP, NotificationMatcher.Type.TYPE_ASK_A_QUESTION, NotificationMatcher.Type.TYPE_MENTION -> {
                showBaseLoading()
                viewModel.getChatRoom(event.value, event.messagePk)
            }

            NotificationMatcher.Type.TYPE_FRIENDS_INCOMING, NotificationMatcher.Type.TYPE_FRIENDS_OUTGOING -> navHostFragment.getCurrentFragment(
                    notificationChannelRequestsOneAction(
                            event
                    )
            )

            NotificationMatcher.Type.TYPE_SCHEDULED_POST -> navHostFragment.getCurrentFragment(
                    notificationChannelRequestsTwoAction(
                            event
                    )
            )

            NotificationMatcher.Type.TYPE_RAFT_JOINED, NotificationMatcher.Type.TYPE_RAFT_REQUEST -> {
                showBaseLoading()
                viewModel.getProfile(event.value, event)
            }

            NotificationMatcher.Type.TYPE_MURMUR_POST -> navHostFragment.getCurrentFragment(
                    notificationDeletedContentAction(event)
            )

            NotificationMatcher.Type.TYPE_EVENT -> navHostFragment.getCurrentFragment(
                    notificationMyProfileAction(event)
            )

            NotificationMatcher.Type.TYPE_PROFILE -> {
                // Own profile opens in place; any other profile is fetched first
                if (event.value == sharedPreferences.getOwnProfile().pk.toString()) {
                    navHostFragment.getCurrentFragment { currentFragment ->
                        if (currentFragment is NotificationsFragment) {
                            currentFragment.navigateToProfileFragment(
                                    sharedPreferences.getOwnProfile(),
                                    true
                            )
                        }
                    }
                } else {
                    showBaseLoading()
                    viewModel.createProfileActivityCall(event.value)
                }
            }

            else -> {}
        }
    }

    /**
     * Wraps a notification in an AlertMessage made of an empty first field, the title and message
     * extracted from its HTML, and its url as the image, and shows it in the alert sheet; a tap
     * opens the message's link.
     */
    fun showAlertMessageDialogForNotification(notification: Notification) {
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
        bottomSheetDialog.show(supportFragmentManager, bottomSheetDialog.tag)
    }

    /**
     * Missing active-community fields become empty strings, and the topic and solution lists are
     * null because no post is known at this point.
     */
    private fun trackNotificationReceived(type: NotificationMatcher.Type, notification: Notification) {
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
        viewModel.sendUserEvent(UserEvents.NOTIFICATION_RECEIVED.event)
    }

    @Subscribe
    fun onExploreNotificationClicked(event: ExploreNotificationClicked) {
        binding.bottomNavigationView.selectedItemId = R.id.homeFragment
    }

    /**
     * The reaction is tracked before the view model is asked; callbackReacted is passed through
     * unchanged.
     */
    @Subscribe
    fun onReactClicked(event: ReactToPostEvent) {
        trackPostReacted(event.post, event.emoji)
        viewModel.reactToPost(event.post, event.emoji, event.callbackReacted)
    }

    @Subscribe
    fun onUnLikeClicked(event: RemovePostReactionEvent) {
        viewModel.removePostReaction(event.post, event.group, event.callbackReacted)
    }

    /**
     * Shown to the owner of an event in place of an interest action.
     */
    @Subscribe
    fun onOwnInterestClicked(event: InterestEventOwnerEvent) {
        ViewUtils.makeAlertDialog(
            this@MainActivity,
            R.string.event_owner_title,
            R.string.event_owner_interest,
            R.string.ok
        ) { dialog, _ -> dialog.dismiss() }.show()
    }

    /**
     * The reply, InterestEventCardSuccessEvent, opens the RSVP screen only when RaftPostsFragment
     * is on top and the post is non-null.
     */
    @Subscribe
    fun onInterestedEventCardClicked(event: InterestEventCardClickedEvent) {
        viewModel.onInterestedCardClicked(event, true)
    }

    @Subscribe
    fun onInterestedEventCardSuccess(event: InterestEventCardSuccessEvent) {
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
                    // From My Schedule the events reload at once; anywhere else a saved-interest
                    // sheet appears after 1000 ms and reloads them when its callback runs.
                    if (event.fromMySchedule) {
                        currentFragment.reloadEvents(RefreshHomePostsEvent())
                    } else {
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
        // Tracking and the user event happen for every fragment, including those that update
        // nothing.
        event.postObj?.let { post -> trackEventInterested(post) }
    }

    /**
     * Returns early when any piece is missing; otherwise the shared setUpEventInterests redraws
     * the action bar.
     */
    private fun updateEventInterest(
        post: Post?,
        ownProfile: Profile?,
        eventsActionBar: EventActionBarBinding?
    ) {
        if (post == null || ownProfile == null || eventsActionBar == null) {
            return // no need to call setup interest
        }
        setUpEventInterests(post, profile, eventsActionBar)
    }

    /**
     * Adjusts a post card's interest row in place by rewriting its count text. After withdrawing
     * interest, the number before the first space drops by one: 3 becomes the two-count string,
     * and 1 becomes the plain interested text and stops being clickable. After adding interest,
     * the plain text becomes the one-count string and a text containing a digit goes up by one.
     */
    private fun updateInterestedView(mView: View?, post: Post?, profile: Profile?) {
        if (mView == null || post == null || profile == null) {
            return
        }

        val image = mView.findViewById<ImageView>(R.id.post_event_interested_icon)
        val text = mView.findViewById<TextView>(R.id.post_event_interested_text)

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
                // Text without a space makes indexOf return -1, so substring throws
                // StringIndexOutOfBoundsException, which is caught and leaves the text unchanged.
                val intVal = tempStr.substring(0, tempStr.indexOf(" ")).toInt()
                val newInt = intVal - 1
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
            if (text.text == getString(R.string.interested)) {
                text.text = getString(R.string.interested_count, 1)
            } else {
                val interestedText = text.text.toString()
                // We have to check if we have a dynamic interestText vs static of just (Interested)
                when (interestedText.matches(Regex(".*\\d+.*"))) {
                    true -> {
                        // Incrementing the interested invited texts
                        var tempStr: String = text.text.toString()
                        // Only the part before the first space is parsed, so the number has to
                        // lead the text.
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

    /**
     * The page name is always Event Create, whichever screen the interest came from.
     */
    private fun trackEventInterested(post: Post) {
        Analytics.with(this).track(
            TrackEvents.onEventInterested(
                sharedPreferences.getOwnProfile(),
                post,
                pageName = "Event Create"
            )
        )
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

    /**
     * The sheet lists interest for raft posts and interested-plus-invited for posts without a
     * raft; when it calls back, a RaftChannelFragment on top refetches its posts.
     */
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
        // The list is created on first use, and the two ids are appended without a duplicate
        // check, so each visit adds both again.
        if (profile.unviewedTooltips == null) {
            profile.unviewedTooltips = ArrayList()
        }
        profile.unviewedTooltips.add(TooltipData.DELIVERY_SETTINGS.pk)
        profile.unviewedTooltips.add(TooltipData.YOUR_NOTIFICATIONS.pk)
        if (profile.activeCommunity != null) {
            val track = Track.createNotificationsListViewedTrack(
                profile.activeCommunity.demographic.name,
                profile.activeCommunity.name,
                profile.analyticsId
            )
            Analytics.with(RaftrApplication.getRaftrApplication())
                .track(track)
        }
        // After the profile update, a RaftChannelFragment on top refreshes its notifications
        // tutorial, and then NotificationsScreenAction runs on the current fragment.
        navHostFragment.getCurrentFragment { fragment ->
            if (fragment is RaftChannelFragment) {
                fragment.updateNotificationsTutorial()
            }
        }
        navHostFragment.getCurrentFragment(NotificationsScreenAction)
    }

    /***
     * Marks the chat nudge tooltip as unviewed once the channel settings tutorial is finished
     */

    @Subscribe
    fun onChannelSettingsTutorialFinished(event: ChannelSettingsTutorialFinishedEvent) {
        // Created on first use, as in onNotificationsScreenClicked; the chat nudge id is appended
        // without a duplicate check.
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

    /**
     * Nudge handlers come in pairs told apart by event type: a viewed event only tracks analytics,
     * a click event marks the nudge read in the view model and, for notifications and channel
     * settings, also starts the matching tutorial. The tour and profile nudges further down are
     * marked read as soon as they are viewed, without tracking.
     */
    @Subscribe
    fun onNotificationsNudgeClicked(event: NotificationsNudgeViewedEvent) {
        trackNudgeViewed(event.nudge)
    }

    @Subscribe
    fun onNotificationsNudgeClicked(event: NotificationsNudgeClickEvent) {
        markNudgeAsViewed(event.nudge)
        startNotificationsTutorial()
    }

    @Subscribe
    fun onChannelSettingsNudgeViewed(event: ChannelSettingsNudgeViewedEvent) {
        trackNudgeViewed(event.nudge)
    }

    @Subscribe
    fun onChannelSettingsNudgeClicked(event: ChannelSettingsNudgeClickEvent) {
        markNudgeAsViewed(event.nudge)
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

    @Subscribe
    fun onPostReactionsNudgeClicked(event: PostReactionNudgeViewedEvent) {
        trackNudgeViewed(event.nudge)
    }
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

    /**
     * Uses the persisted own profile for the track.
     */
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
        // With a gallery every image URL is sent; without one only event.url is sent, as a
        // one-item list, together with the event's selected index.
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
        if (event.post.raft != null) {
            val repostIntent =
                Intent(this@MainActivity, RePostComposerActivity::class.java)
            repostIntent.putExtra("repost_post", event.post)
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
        // Builds the share link from the community web client URL: with post 55, own pk 9 and
        // community North Campus the rest reads
        // /post/55/?invited_by=9&utm_source=9&utm_term=North%20Campus&utm_campaign=share, since
        // Uri.encode escapes the space. The short URL comes back in onShortUrlSuccess or
        // onShortUrlFailed.
        val domain = sharedPreferences.ownProfile.activeCommunity.webClientUrl
        viewModel.onShareOutsideRaftr(event.post.raft.name)
        trackShare(event.post)
        viewModel.postShortUrl(
            domain + "/post/" + event.post.pk +
                "/?invited_by=" + sharedPreferences.ownProfile.pk +
                "&utm_source=" + sharedPreferences.ownProfile.pk +
                "&utm_term=" + Uri.encode(sharedPreferences.ownProfile.activeCommunity.name) +
                "&utm_campaign=share", event.post
        )
    }

    /**
     * Polls, lists, reposts and plain posts are all tracked with the same onPostShared call and
     * the Post Isolated page; only event posts use onEventShared with Event Isolated.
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
        viewModel.shareMode = if (event.isHasEvent) {
            SHARE_EVENT
        } else {
            SHARE_POST
        }
        // The mode set just above stays in the view model until the short URL returns, and
        // onShortUrlSuccess reads it to choose the share text, so it must be set before that
        // reply.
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
        // SHARE_RAFT makes onShortUrlSuccess take the raft name from the reply event.
        viewModel.shareMode = SHARE_RAFT
        viewModel.setCurrentRaftName(event.raft.name)
    }

    @Subscribe
    fun onShareClicked(event: ChatChannelInfoShareClicked) {
        viewModel.shareMode = SHARE_ROOM
        viewModel.setCurrentRaftName(event.roomName)
    }

    /**
     * Builds a plain-text ACTION_SEND whose text and subject depend on shareMode and shows the
     * system chooser. Each text starts with the community's displayName, or name when that is
     * null, then the sharer's name, the raft, room or post raft name, and the absolute short URL;
     * the room share reuses the post subject.
     */
    @Subscribe
    fun onShortUrlSuccess(event: ShortUrlSuccessEvent) {
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        val profile = this.profile
        // Share modes: 3 = raft, 4 = chat room, anything else = post
        when (viewModel.shareMode) {
            SHARE_RAFT -> {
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

            SHARE_ROOM -> {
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

    /**
     * Hides the wait overlay and shows the failure text in a long snackbar.
     */
    @Subscribe
    fun onShortUrlFailed(event: ShortUrlFailedEvent) {
        hideWaitOverlay()
        showErrorSnackbar(event.exception, null, Snackbar.LENGTH_LONG)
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

    /**
     * Search viewing is tracked only when an active community exists, using raftrData's in-memory
     * profile rather than the persisted one.
     */
    @Subscribe
    fun onSearchBarClicked(event: OnSearchBarClicked) {
        val ownProfile = raftrData.ownProfile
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

    /**
     * Topic filtering is offered only while IsolatedViewFragment is on top.
     */
    @Subscribe
    fun onTopicsClicked(event: TopicsClickedEvent) {
        navHostFragment.getCurrentFragment {
            if (it is IsolatedViewFragment) {
                showTopicsToFilterDialog(event)
            }
        }
    }

    /**
     * Builds the topics sheet by hand; the done button hands the event, the adapter and the dialog
     * to TopicsFilterSaver, which runs on the current fragment.
     */
    private fun showTopicsToFilterDialog(event: TopicsClickedEvent) {
        val topicsBottomSheetDialog = BottomSheetDialog(this)
        val view = layoutInflater.inflate(R.layout.fragment_filter_topics_bottom_sheet, null)
        val recyclerView = view.findViewById<RecyclerView>(R.id.fragment_filter_topics_recycler)
        val doneButton = view.findViewById<TextView>(R.id.done_button)
        val closeButton = view.findViewById<View>(R.id.close_button)

        val topicAdapter = CheckableBigTopicAdapter(this, event.topics, DoneButtonStateUpdater(doneButton))
        recyclerView.adapter = topicAdapter

        // The done button starts disabled and dimmed until a topic is checked
        ThemeUtils.setTextColor(doneButton, ColorHelper.getTenPercentColor(ColorHelper.getPrimaryColor()))
        doneButton.isEnabled = false

        doneButton.setOnClickListener {
            navHostFragment.getCurrentFragment(
                TopicsFilterSaver(event, this, topicAdapter, topicsBottomSheetDialog)
            )
        }
        closeButton.setOnClickListener {
            topicsBottomSheetDialog.dismiss()
        }

        topicsBottomSheetDialog.setContentView(view)
        topicsBottomSheetDialog.show()
    }

    /**
     * The post goes in both as its pk, converted to Long, and as the whole object; the chosen
     * channel's result comes back through shareEventActivityResult.
     */
    @Subscribe
    fun onShareOnChannelClicked(event: ShareChannelEventClicked) {
        val intent = Intent(this, ChooseChannelActivity::class.java)
        intent.putExtra("post_pk", event.post.pk.toLong())
        intent.putExtra("post", event.post)
        shareEventActivityResult.launch(intent)
    }

    @Subscribe
    fun onCreateMessage(event: CreateMessageEvent) {
        navHostFragment.getCurrentFragment(CreateMessageCallback)
    }

    /**
     * Each create-for-room handler below acts only with RaftChannelFragment on top: it shows the
     * wait overlay, switches the channel to its chat first, then opens the creation step. On any
     * other fragment the event is ignored and no overlay appears.
     */
    @Subscribe
    fun onCreateEventForRoom(event: DialogCreateEventForRoomEvent) {
        navHostFragment.getCurrentFragment { currentFragment ->
            if (currentFragment is RaftChannelFragment) {
                showWaitOverlay()

                currentFragment.navigateToChatFragment()

                currentFragment.navigateToCreateEvent()
            }
        }
    }

    @Subscribe
    fun onCreatePollForRoom(event: DialogCreatePollForRoomEvent) {
        navHostFragment.getCurrentFragment { currentFragment ->
            if (currentFragment is RaftChannelFragment) {
                showWaitOverlay()

                currentFragment.navigateToChatFragment()

                currentFragment.navigateToCreatePoll()
            }
        }
    }

    @Subscribe
    fun onCreateMediaForRoom(event: DialogCreateMediaForRoomEvent) {
        navHostFragment.getCurrentFragment { currentFragment ->
            if (currentFragment is RaftChannelFragment) {
                showWaitOverlay()

                currentFragment.navigateToChatFragment()

                currentFragment.navigateToSelectMedia()
            }
        }
    }

    @Subscribe
    fun onCreateCameraForRoom(event: DialogCreateCameraForRoomEvent) {
        navHostFragment.getCurrentFragment { currentFragment ->
            if (currentFragment is RaftChannelFragment) {
                showWaitOverlay()

                currentFragment.navigateToChatFragment()

                currentFragment.navigateToTakePhoto()
            }
        }
    }

    @Subscribe
    fun onCreateGifForRoom(event: DialogCreateGifForRoomEvent) {
        navHostFragment.getCurrentFragment { currentFragment ->
            if (currentFragment is RaftChannelFragment) {
                showWaitOverlay()

                currentFragment.navigateToChatFragment()

                currentFragment.navigateToCreateGif()
            }
        }
    }

    @Subscribe
    fun onCreateAttachmentForRoom(event: DialogCreateAttachmentForRoomEvent) {
        navHostFragment.getCurrentFragment { currentFragment ->
            if (currentFragment is RaftChannelFragment) {
                showWaitOverlay()

                currentFragment.navigateToChatFragment()

                currentFragment.navigateToCreateAttachment()
            }
        }
    }

    @Subscribe
    fun onNavigationBack(event: NavigateBackEvent) {
        navHostFragment.getCurrentFragment(NavigationBackAction(event, this))
    }

    @Subscribe
    fun onRoomFailed(event: RoomFailedEvent) {
        hideBaseLoading()

        showErrorSnackbar(getString(R.string.oops_default_message), null, Snackbar.LENGTH_LONG)
    }

    /**
     * The loading overlay is hidden before RoomSuccessAction hands the room to the current
     * fragment.
     */
    @Subscribe
    fun onRoomSuccess(event: RoomReceivedEvent) {
        hideBaseLoading()

        navHostFragment.getCurrentFragment(RoomSuccessAction(event))
    }

    /**
     * Social networks are cleared only when MyProfileFragment is on top, just before its edit
     * screen opens.
     */
    @Subscribe
    fun onEditMyProfile(event: EditProfileEvent) {
        navHostFragment.getCurrentFragment { currentFragment ->
            if (currentFragment is MyProfileFragment) {
                viewModel.clearSocialNetworks()
                currentFragment.navigateToEditProfileFragment()
            }
        }
    }

    @Subscribe
    fun onEditProfileField(event: OpenProfileFieldEditEvent) {
        navHostFragment.getCurrentFragment(OpenEditProfileFieldAction(event, this))
    }

    @Subscribe
    fun onOpenEventsFeed(event: OpenEventsFeedEvent) {
        this.binding.bottomNavigationView.selectedItemId = R.id.eventsFragment
    }

    /**
     * Opens a group chat from CreateMessageFragment; a null or empty room name is replaced by one
     * built from the member preview, and the last argument is true when the user is only an
     * invitee.
     */
    @Subscribe
    fun onNavigateToChatWithGroup(event: NavigateChatWithGroup) {
        navHostFragment.getCurrentFragment { currentFragment ->
            if (currentFragment is CreateMessageFragment) {
                hideBaseLoading()

                currentFragment.navigateToGroupChatFragment2(
                    event.room.pk.toInt(),
                    (event.room.name ?: "").ifEmpty {
                        EntityUtils.getGroupRoomName(event.room.memberPreview)
                    },
                    true,
                    event.media,
                    null,
                    event.room.myRank == StatusChoices.INVITEE
                )
            }
        }
    }

    fun getBottomNavigationView(): BottomNavigationView {
        return this.binding.bottomNavigationView
    }

    @Subscribe
    fun onExploreTopicClicked(event: OnExploreTopicClicked) {
        this.binding.bottomNavigationView.selectedItemId = R.id.homeFragment
    }

    /**
     * Every tap builds a new sheet from the user's communities and all contextual fields of the
     * event; the reference is kept so a community switch can update the open sheet.
     */
    @Subscribe
    fun onNavigationCreateClicked(event: NavigationCreateClickedEvent) {
        globalCreateBottomSheetDialog = GlobalCreateBottomSheetDialog.newInstance(
            profile.communities,
            event.room,
            event.contextualFlag,
            event.contextualType,
            event.contextualBookmark,
            event.raft,
            event.resultFlag,
            event.createContext,
            event.orderFlag
        )

        globalCreateBottomSheetDialog?.show(
            supportFragmentManager,
            globalCreateBottomSheetDialog?.tag
        )
    }

    @Subscribe
    fun onRoomClickedEvent(event: RoomClickedEvent) {
        viewModel.getChatRoom(event.chatId.toString(), 0)
    }

    @Subscribe
    fun onStartChannelInfo(event: StartChannelInfoEvent) {
        navHostFragment.getCurrentFragment(StartChannelInfoAction(event))
    }

    /**
     * These channel handlers each wrap the event in its action and invoke it on the current
     * fragment, which decides whether to navigate.
     */
    @Subscribe
    fun onStartChannelMembers(event: StartChannelMemberListEvent) {
        navHostFragment.getCurrentFragment { currentFragment ->
            StartChannelMembersAction(event).invoke(currentFragment)
        }
    }

    @Subscribe
    fun onStartChannelRequests(event: StartChannelRequestsEvent) {
        navHostFragment.getCurrentFragment { currentFragment ->
            StartChannelRequestsAction(event).invoke(currentFragment)
        }
    }

    @Subscribe
    fun onStartInvitePeople(event: StartInvitePeopleEvent) {
        navHostFragment.getCurrentFragment { currentFragment ->
            OnStartInvitePeopleAction(event).invoke(currentFragment)
        }
    }

    @Subscribe
    fun onStartChannelPolls(event: StartChannelPollsEvent) {
        navHostFragment.getCurrentFragment { currentFragment ->
            StartChannelPollsAction(event).invoke(currentFragment)
        }
    }

    @Subscribe
    fun onStartMediaGallery(event: StartMediaGalleryEvent) {
        navHostFragment.getCurrentFragment { currentFragment ->
            OnStartMediaGalleryAction(event).invoke(currentFragment)
        }
    }

    @Subscribe
    fun onStartBookmarks(event: StartBookmarksEvent) {
        navHostFragment.getCurrentFragment { currentFragment ->
            StartBookmarksAction(event).invoke(currentFragment)
        }
    }

    @Subscribe
    fun onStartChannelEvents(event: StartChannelEventsEvent) {
        navHostFragment.getCurrentFragment { currentFragment ->
            StartChannelEventsAction(event).invoke(currentFragment)
        }
    }

    @Subscribe
    fun onStartCreateChannelEvent(event: StartCreateChannelEvent) {
        navHostFragment.getCurrentFragment { currentFragment ->
            OnStartCreateChannelEventAction(event).invoke(currentFragment)
        }
    }

    @Subscribe
    fun onHideWaitOverlay(event: ForceHideWaitOverlayEvent) {
        hideBaseLoading()
    }

    /**
     * Acts while a PostsFragment, a list's screen or a list item is on screen.
     */
    @Subscribe
    fun onOpenLocationsMap(event: OpenListLocationsMapEvent) {
        // Both steps run: a PostsFragment navigates itself first, and OpenLocationsMapAction is
        // then applied to the same fragment regardless of type.
        navHostFragment.getCurrentFragment { currentFragment ->
            (currentFragment as? PostsFragment)?.navigateToLocationsMap(event)
            OpenLocationsMapAction(event)(currentFragment)
        }
    }

    @Subscribe
    fun showNotRaftMemberDialogEvent(event: ShowNotRaftMemberDialogEvent) {
        processNotRaftMember(event.raft)
    }

    /**
     * The ban check comes first, even for a null raft, and ends the flow. By-request rafts get a
     * confirm and then a second dialog whose message text goes with requestToJoinRaft;
     * by-invitation rafts only get an explanation; any other membership offers joinRaft. A null
     * raft shows a cancel-only not-a-member dialog.
     */
    private fun processNotRaftMember(raft: Raft?) {
        if (sharedPreferences.isBannedFromRaft(raft?.pk)) {
            showBannedFromRaftDialog()
            return
        }
        if (raft != null) {
            when (raft.membership) {
                Raft.MembershipType.BY_REQUEST -> {
                    ViewUtils.makeAlertDialog(
                        this,
                        getString(R.string.join_this_raft),
                        getString(R.string.join_raft_by_request, raft.name),
                        R.string.yes,
                        { _, _ ->
                            val builder = AlertDialog.Builder(
                                this@MainActivity,
                                R.style.NeutralButtonsDialogTheme
                            )
                            val view = layoutInflater.inflate(R.layout.view_request_join_raft_dialog, null)
                            builder.setView(view)
                                .setPositiveButton(getString(R.string.send_request)) { dialog, _ ->
                                    showWaitOverlay()
                                    val requestText = view.findViewById<EditText>(R.id.request_input).text.toString()
                                    viewModel.requestToJoinRaft(raft.pk, requestText)
                                    dialog.dismiss()
                                }
                                .setNegativeButton(getString(R.string.cancel)) { dialog, _ ->
                                    dialog.dismiss()
                                }.create().show()
                        },
                        R.string.tooltip_maybe_later,
                        { dialog, _ -> dialog.dismiss() },
                        true
                    ).show()
                }

                Raft.MembershipType.BY_INVITATION -> {
                    ViewUtils.makeAlertDialog(
                        this,
                        getString(R.string.by_invitation_only),
                        getString(R.string.by_invitation_description),
                        R.string.ok,
                        { dialog, _ -> dialog.dismiss() },
                        0,
                        null,
                        true
                    ).show()
                }

                else -> {
                    ViewUtils.makeAlertDialog(
                        this,
                        getString(R.string.join_this_raft),
                        getString(R.string.join_raft_placeholder, raft.name),
                        R.string.yes,
                        { dialog, _ ->
                            viewModel.joinRaft(raft.pk.toString())
                            dialog.dismiss()
                        },
                        R.string.tooltip_maybe_later,
                        { dialog, _ ->
                            dialog.dismiss()
                        },
                        true
                    ).show()
                }
            }
        } else {
            val builder = AlertDialog.Builder(this, R.style.NeutralButtonsDialogTheme)
            builder
                .setTitle(getString(R.string.oops_title))
                .setMessage(getString(R.string.not_member_of_raft))
                .setCancelable(true)
                .setNegativeButton(getString(android.R.string.cancel)) { dialog, _ ->
                    dialog.dismiss()
                }
            val dialog = builder.create()
            dialog.setOnShowListener {
                // This dialog has no positive button, so the safe call leaves that colour step
                // without effect.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(Color.parseColor(ColorHelper.getPrimaryColor()))
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(ContextCompat.getColor(this@MainActivity, R.color.alert_red))
            }
            dialog.show()
        }
    }

    private fun showBannedFromRaftDialog() {
        ViewUtils.makeAlertDialog(
            this,
            R.string.banned_raft,
            R.string.banned_raft_message,
            R.string.ok,
            { dialog, _ -> dialog.dismiss() }
        ).show()
    }

    @Subscribe
    fun onShowRaftMembers(event: OpenMembersViewEvent) {
        navHostFragment.getCurrentFragment { currentFragment ->
            ShowRaftMembersAction(event).invoke(currentFragment)
        }
    }

    /**
     * Shared by the bus and dismissTooltip; the view model marks the tooltip viewed by its pk.
     */
    @Subscribe
    fun onMarkTooltipViewed(event: MarkTooltipViewedEvent) {
        viewModel.markTooltipViewed(event.pk)
    }

    @Subscribe
    fun onRaftNotificationClicked(event: RaftNotificationClickEvent) {
        viewModel.updateProfile()
    }

    @Subscribe
    fun onOpenRaftSettings(event: OpenRaftSettingsEvent) {
        navHostFragment.getCurrentFragment { currentFragment ->
            OpenRaftSettingsAction(event).invoke(currentFragment)
        }
    }

    @Subscribe
    fun onOpenEditField(event: OpenEditFieldEvent) {
        navHostFragment.getCurrentFragment { currentFragment ->
            OpenEditFieldAction(event).invoke(currentFragment)
        }
    }

    @Subscribe
    fun onOpenRaftMemberManagement(event: OpenMemberManagementEvent) {
        navHostFragment.getCurrentFragment { currentFragment ->
            OpenRaftMemberManagementAction(event).invoke(currentFragment)
        }
    }

    @Subscribe
    fun onOpenRafTopic(event: OpenRaftTopicAndCategoryEvent) {
        navHostFragment.getCurrentFragment { currentFragment ->
            OpenRaftTopicAction(event).invoke(currentFragment)
        }
    }

    @Subscribe
    fun onOpenRaftPrivacy(event: OpenRaftPrivacyEvent) {
        navHostFragment.getCurrentFragment { currentFragment ->
            OpenRaftPrivacyAction(event).invoke(currentFragment)
        }
    }

    /**
     * Only read-only users get an explanation; other denials are left alone here.
     */
    @Subscribe
    fun onRequestDenied(event: PermissionDeniedEvent) {
        val profile = sharedPreferences.getOwnProfile()
        if (profile != null && profile.isReadOnly) {
            ViewUtils.makeAlertDialog(
                this,
                R.string.read_only,
                R.string.read_only_user_message,
                R.string.ok,
                { dialog, _ -> dialog.dismiss() }
            ).show()
        }
    }

    @Subscribe
    fun onOpenRaftJoinRequests(event: OpenRaftJoinRequestsEvent) {
        navHostFragment.getCurrentFragment { currentFragment ->
            OpenRaftJoinRequestsAction(event).invoke(currentFragment)
        }
    }

    @Subscribe
    fun onOpenRaftPendingInvitations(event: OpenRaftPendingInvitationsEvent) {
        navHostFragment.getCurrentFragment { currentFragment ->
            OpenRaftPendingInvitationsAction(event).invoke(currentFragment)
        }
    }

    /**
     * The saved raft-creation state is reset to null before each navigation, so the composer
     * starts empty; only the seven listed fragment types react.
     */
    @Subscribe
    fun onStartCreateRaft(event: StartCreateRaftEvent) {
        navHostFragment.getCurrentFragment {
            if (it is SearchResultsFragment) {
                sharedPreferences.setSaveCreateRaftState(null)
                it.navigateToRaftComposerFragment()
            } else if (it is HomeFragment) {
                sharedPreferences.setSaveCreateRaftState(null)
                it.navigateToRaftComposerFragment()
            } else if (it is ExploreFragment) {
                sharedPreferences.setSaveCreateRaftState(null)
                it.navigateToRaftComposerFragment()
            } else if (it is EventsFragment) {
                sharedPreferences.setSaveCreateRaftState(null)
                it.navigateToRaftComposerFragment()
            } else if (it is PostsFragment) {
                sharedPreferences.setSaveCreateRaftState(null)
                it.navigateToRaftComposerFragment()
            } else if (it is RaftFrontPageFragment) {
                sharedPreferences.setSaveCreateRaftState(null)
                it.navigateToRaftComposerFragment()
            } else if (it is SectionDetailFragment) {
                sharedPreferences.setSaveCreateRaftState(null)
                it.navigateToRaftComposerFragment()
            }
        }
    }

    /**
     * Checks run in order: short links are expanded and answered in onFetchExpandedUrl, Zoom links
     * open with ACTION_VIEW, Facebook links get IntentUtils' intent, other allowed external links
     * open externally, and anything else loads in WebViewActivity with an empty title. A null link
     * fails the !! check.
     */
    @Subscribe
    fun onMarkdownLinkClicked(event: MarkdownLinkClickedEvent) {
        val link = event.link!!
        if (link.contains("https://go.shortlink.example")) {
            val shortenedUrl = Uri.parse(link)
            viewModel.fetchExtendedUrl(shortenedUrl.lastPathSegment!!)
        } else if (DataUtils.isZoomUrl(link)) {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(link)
            startActivity(intent)
        } else if (link.isFacebookLink) {
            startActivity(IntentUtils.getFacebookIntent(this, link))
        } else if (link.isAllowedExternalLink()) {
            startActivity(Intent(Intent.ACTION_VIEW, link.toUri()))
        } else {
            val webIntent = Intent(this, WebViewActivity::class.java)
            webIntent.putExtra("title", "")
            webIntent.putExtra("url", link)
            startActivity(webIntent)
        }
    }

    /**
     * Expansion is requested again only when both the requested and the target URL are on the
     * short-link host; otherwise parseLink handles the requested URL.
     */
    @Subscribe
    fun onFetchExpandedUrl(event: FetchExpandedUrlSuccessEvent) {
        val baseUrl = event.response.url
        val destinationUrl = event.response.absoluteUrl
        if (baseUrl!!.contains("https://go.shortlink.example") && destinationUrl!!.contains(
                "https://go.shortlink.example")) {
            val shortenedUrl = Uri.parse(baseUrl)
            viewModel.fetchExtendedUrl(shortenedUrl.lastPathSegment!!)
        } else {
            parseLink(baseUrl)
        }
    }

    /**
     * Both helpers store event.userPk in the view model before fetching, because the later steps
     * of the same link flow read view-model state rather than the event.
     */
    @Subscribe
    fun onHelperFetchRaft(event: FetchLinksRaftEvent) {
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

    /**
     * If a room flow is under way, the raft was fetched only for its isFollowing flag and the
     * room's invited-by sheet opens. Otherwise a raft the user doesn't follow and that has a
     * leader is stored and the inviter's profile fetched; a followed raft, or one without a
     * leader, opens directly.
     */
    @Subscribe
    fun onFetchRaftSuccess(event: FetchLinksRaftSuccessEvent) {
        if (viewModel.retrievingRoomData) {
            navigateToInvitedBy(null, viewModel.room, event.raft.isFollowing, viewModel.invitedBy!!.name)
        } else {
            if (!event.raft.isFollowing && event.raft.leaderPk != null) {
                viewModel.raft = event.raft
                viewModel.retrievingRoomData = true
                viewModel.fetchProfileForHelper()
            } else {
                navigateToRaft(event.raft.pk, RAFT_FEATURE_DEFAULT)
            }
        }
    }

    /**
     * A room where the user has rank NONE starts the invited-by flow: the room is stored,
     * retrievingRoomData set and the inviter's profile fetched, then onFetchUserSuccess fetches
     * the room's raft and onFetchRaftSuccess shows the sheet. Any other rank opens the chat
     * straight away.
     */
    @Subscribe
    fun onFetchRoomSuccess(event: FetchLinksRoomSuccessEvent) {
        if (event.room.myRank == StatusChoices.NONE) {
            viewModel.room = event.room
            viewModel.retrievingRoomData = true
            viewModel.fetchProfileForHelper()
        }
        else {
            navigateToGroupChat(event.room.pk.toInt(), ChatUtils.getChatRoomName(event.room), false)
        }
    }

    /**
     * A room flow still needs the room's raft, fetched next so onFetchRaftSuccess can read
     * isFollowing; a raft flow shows the raft invitation with isFollowing false. Both need
     * viewModel.invitedBy and the room's raft to be set.
     */
    @Subscribe
    fun onFetchUserSuccess(event: FetchLinksProfileSuccessEvent) {
        if (viewModel.room != null) {
            viewModel.fetchRaftForHelper(viewModel.room!!.raft!!.pk)
        } else {
            navigateToInvitedBy(viewModel.raft, null, false, viewModel.invitedBy!!.name)
        }
    }

    @Subscribe
    fun onHelperStartPost(event: HelperStartPost) {
        navigateToPost(event.postId, false, false, event.taskId, event.itemId)
    }

    /**
     * These navigate with global actions from MainNavigationDirections, so they can run from
     * whatever destination is on top.
     */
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

    /**
     * A room takes precedence over a raft, and the chosen one is stored in the view model for
     * onJoinChannel and joinRaftSuccess.
     */
    private fun navigateToInvitedBy(raft: Raft?, room: Room?, isFollowingRaft: Boolean, userName: String) {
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

    /**
     * taskId comes before itemId both in this signature and in the global action.
     */
    private fun navigateToPost(postPk: String, autoCheckIn: Boolean, autoCheckOut: Boolean, taskId: String, itemId: String) {
        navHostFragment.getCurrentFragment { fragment ->
            fragment.findNavController().navigate(
                MainNavigationDirections.actionGlobalPost(postPk, autoCheckIn, autoCheckOut, taskId, itemId))
        }
    }

    /**
     * The bookmark request uses event.pk, while tracking uses the full post.
     */
    @Subscribe
    fun onBookmarkPost(event: BookmarkPostEvent) {
        viewModel.bookmarkPost(event.pk)
        trackBookmarkPost(event.post)
    }

    private fun trackBookmarkPost(post: Post) {
        Analytics.with(this).track(TrackPosts.onPostBookmarked(profile, post))
    }

    /**
     * postType is passed only for the posts tab; other tabs track null.
     */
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

    /**
     * Each search handler below navigates through its own global action, carrying one query or
     * filter value from the event.
     */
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

    /**
     * Shows the custom-option sheet with the poll, its author, its pending options and the raft.
     */
    @Subscribe
    fun onVoteOtherOption(event: VoteOtherOptionEvent) {
        val dialog = PollOtherOptionBottomSheetFragment(event.author, event.poll, event.pendingOptions, event.raft)
        dialog.show(supportFragmentManager, dialog.tag)
    }

    /**
     * Both poll-option failures hide the overlay; only the duplicate case also shows a dialog.
     */
    @Subscribe
    fun onDuplicatedPendingOption(event: PollCustomDuplicatedEvent) {
        hideBaseLoading()
        ViewUtils.makeAlertDialog(this, R.string.cannot_add_mote_option, R.string.poll_pending_option_duplicated_text,
            R.string.ok, {dialogInterface, _ -> dialogInterface.dismiss()}
        ).show()
    }

    @Subscribe
    fun onDuplicatedPendingOption(event: PollCustomOptionFailedEvent) {
        hideBaseLoading()
    }

    /**
     * With media, the image is read from memory and sent with the text to uploadPullImage; without
     * media the text alone is voted with a null image.
     */
    @Subscribe
    fun onCreateCustomOption(event: CreateCustomOptionEvent) {
        if (event.media != null) {
            viewModel.uploadPullImage(event.poll, event.text, FileUtils.getImageFromMemory(this, event.media), event.raft)
        } else {
            viewModel.voteCustomOption(event.poll, event.text, null, event.raft)
        }
    }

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

    /**
     * Crops to a square ratio; the result returns through cropActivityResult.
     */
    fun startImageCrop(photoUri: Uri) {
        val intent = Intent(this, CropPhotoActivity::class.java)
        intent.putExtra("media_uri", photoUri)
        intent.putExtra("crop_mode", "square ratio")
        cropActivityResult.launch(intent)
    }

    /**
     * With camera permission the photo flow starts at once; otherwise the request goes through
     * requestCameraPermissionLauncher, whose result passes to requestCameraPermissionCallback. The
     * gallery handler below works the same way.
     */
    @Subscribe
    fun onTakePhotoCustomOption(event: TakePhotoCustomOptionEvent) {
        if (Permissions.hasCameraPermission(this)){
            onTakePollPhoto()
        } else {
            requestCameraPermissionLauncher.launch(Permissions.cameraPermissions)
        }
    }

    @Subscribe
    fun onSelectImageCustomOption(event: SelectImageCustomOptionEvent) {
        if (Permissions.hasGalleryPermissions(this)) {
            onSelectPollPhoto()
        } else {
            requestGalleryPermissionLauncher.launch(Permissions.galleryPermissions)
        }
    }

    /**
     * The file's path is stored in currentPhotoPath before the camera starts; an IOException while
     * creating the file is only printed and no camera opens.
     */
    fun onTakePollPhoto() {
        try {
            val photo = ImagePicker.createImageFile(this)
            currentPhotoPath = photo.absolutePath
            val capture = ImagePicker.createTakePhotoIntent(this, photo)
            cameraActivityResult.launch(capture!!)
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    fun onSelectPollPhoto() {
        val gallery = ImagePicker.createPickPhotoIntent()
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

    /**
     * The trending event is posted 500 ms after the tab switch, giving the posts tab time to
     * appear before it receives the event.
     */
    @Subscribe
    fun onNavigateToPostsFeed(event: NavigateToPostsFeedEvent) {
        binding.bottomNavigationView.selectedItemId = R.id.postsFragment
        if (event.isShowTrending) {
            Handler(Looper.getMainLooper()).postDelayed({
                bus.post(ShowTrendingFeedEvent())
            }, 500)
        }
    }

    @Subscribe
    fun onNavigateToEventsFeed(event: NavigateToEventsFeedEvent) {
        binding.bottomNavigationView.selectedItemId = R.id.eventsFragment
    }

    /**
     * Hides any loading overlay and names the frozen raft in the dialog title.
     */
    @Subscribe
    fun showFrozenRaftError(event: RaftFrozenErrorEvent) {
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

    /**
     * These handlers let the event carry its own handler, which receives the current fragment and
     * decides what to open.
     */
    @Subscribe
    fun onNavigateToContentSettings(event: ShowContentSettingsEvent) {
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

    /**
     * Requires an active community, whose demographic and name go into the track.
     */
    @Subscribe
    fun onExploreSectionOpened(event: ExploreSectionOpenedEvent) {
        val profile = sharedPreferences.ownProfile
        val track = Track.exploreSectionViewed(profile.activeCommunity.demographic.name,
            profile.activeCommunity.name, profile.analyticsId)
        Analytics.with(this).track(track)
    }

    /**
     * Hides the loading overlay before joining; the outcome is handled by joinRaftSuccess or
     * joinRaftFailed.
     */
    @Subscribe
    fun onFollowRaft(event: FollowRaft) {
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

    /**
     * On SectionDetailFragment an invited room is joined next, or else the invited raft's front
     * page opens, which needs viewModel.invitedRaft to be set; RaftFrontPageFragment is told
     * directly, and other fragments do nothing.
     */
    @Subscribe
    fun joinRaftSuccess(event: JoinRaftSuccessEvent) {
        navHostFragment.getCurrentFragment { currentFragment ->
            when (currentFragment) {
                is SectionDetailFragment -> {
                    if (viewModel.invitedRoom != null) {
                        viewModel.joinChannel(viewModel.invitedRoom!!.pk.toString())
                    } else {
                        hideBaseLoading()
                        currentFragment.navigateToRaftFrontPageFragment(viewModel.invitedRaft!!.pk.toInt())
                    }
                }
                is RaftFrontPageFragment -> {
                    currentFragment.onJoinRaftSuccess()
                }
            }
        }
    }

    /**
     * Same choice as joinRaftSuccess for the invitation sheet and the chat rooms list; a
     * RaftChannelFragment only joins an invited room and never opens a raft.
     */
    @Subscribe
    fun onJoinChannel(event: JoinChannel) {
        navHostFragment.getCurrentFragment { currentFragment ->
            when (currentFragment) {
                is InvitedByBottomSheetFragment -> {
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
                    if (viewModel.invitedRoom != null) {
                        viewModel.joinChannel(viewModel.invitedRoom!!.pk.toString())
                    }
                }
            }
        }
    }

    /**
     * Opens the invited room's chat once the join succeeds; without an invited room nothing
     * happens.
     */
    @Subscribe
    fun onJoinChannelSuccess(event: JoinChannelSuccessEvent) {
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

    /**
     * The switcher opens only when the profile's communities, the view model's pre-authorized
     * communities and the code-access list all exist; the current community, active or else home,
     * is saved as previous first.
     */
    @Subscribe
    fun onOpenCommunitySwitcher(event: OpenCommunitySwitcherEvent) {
        val communities = sharedPreferences.ownProfile?.communities
        communities?.let {
            val preAuthorizedCommunities = viewModel.getPreAuthorizedCommunities()
            val codeAccessCommunities = sharedPreferences.ownProfile?.codeAccessCommunities
            if (preAuthorizedCommunities != null && codeAccessCommunities != null) {
                val activeCommunity = profile.activeCommunity ?: profile.homeCommunity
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

    /**
     * First step of a community switch: the overlay shows, the previous community is saved, from
     * the event when given, else the stored active one, and the new one is requested. When
     * ChangeActiveCommunityReceivedEvent and the OnChangeActiveCommunity state arrive, the switch
     * is applied, tracked and announced.
     */
    @Subscribe
    fun onChangeActiveCommunity(event: ChangeActiveCommunityEvent) {
        showWaitOverlay()
        if (event.activeCommunity != null) {
            viewModel.setPreviousCommunity(event.activeCommunity)
        } else {
            viewModel.setPreviousCommunity(sharedPreferences.ownProfile.activeCommunity)
        }
        viewModel.getCommunityToSetActive(event.community)
    }

    @Subscribe
    fun onChangeActiveCommunity(event: ChangeActiveCommunityReceivedEvent) {
        viewModel.setActiveCommunity(event.community)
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

    @Subscribe
    fun onCommunityDetailReceived(event: CommunityDetailReceivedEvent) {
        hideBaseLoading()

        val c = event.community

        // A single persona joins directly; otherwise the user picks one
        if (!c.personas.isNullOrEmpty() && c.personas?.size == 1) {
            val persona = c.personas!![0]
            showBaseLoading()
            viewModel.joinCommunity(c, persona.pk.toString(), null)
            return
        }

        // A null or empty personas list also takes this picker path, with the list passed on
        // unchanged.
        val intent = Intent(this, SelectPersonaActivity::class.java)
        intent.putExtra("personas_list", c.personas as Serializable?)
        intent.putExtra("community", c)
        intent.putExtra("join_community", true)
        communityJoinedActivityResult.launch(intent)
    }

    /**
     * The current active community is saved as previous before the code screen opens, so a later
     * switch can be compared with it and undone.
     */
    @Subscribe
    fun onJoinAnotherCommunity(event: JoinAnotherCommunityEvent) {
        viewModel.previousCommunity = sharedPreferences.getOwnProfile().activeCommunity
        val intent = Intent(this, CodeInputActivity::class.java)
        intent.putExtra("join_community", true)
        communityJoinedActivityResult.launch(intent)
    }

    /**
     * Runs after every successful switch: cached topics are dropped, communities refreshed, bar
     * colours, any open create sheet and the explore title and avatar updated, and then the
     * current fragment gets ChangeActiveCommunityCallback.
     */
    @Subscribe
    fun onChangeActiveCommunitySuccess(event: ChangeActiveCommunitySuccessEvent?) {
        sharedPreferences.removeTopicsData()

        viewModel.refreshCommunities()
        setupUi()
        updateGlobalCreate()

        val profile = sharedPreferences.getOwnProfile()
        setCustomNavigationView(profile)
        navHostFragment.getCurrentFragment(ChangeActiveCommunityCallback)
    }

    private fun updateGlobalCreate() {
        globalCreateBottomSheetDialog?.updateActiveCommunity()
    }

    @Subscribe
    fun onShowCommunityChangedMessage(event: ShowChangedCommunityMessageEvent) {
        showChangedCommunitySnackbar()
    }

    private fun showChangedCommunitySnackbar() {
        // The snackbar action switches back to the previous community
        ViewUtils.showCommunityChangedSnackbar(
            binding.root,
            sharedPreferences.getOwnProfile().activeCommunity,
        ) {
            // previousCommunity then takes the community stored as active at that moment, so the
            // pair is swapped and a second undo heads back again.
            showWaitOverlay()
            viewModel.setActiveCommunity(viewModel.previousCommunity)
            viewModel.previousCommunity = sharedPreferences.getOwnProfile().activeCommunity
        }
    }

    /**
     * Tracks the export as an event or a post, then opens the calendar app's insert screen with
     * begin and end times in milliseconds, title, description and, when present, the location
     * address. The post must have an event with start and end dates, which the !! checks require.
     */
    @Subscribe
    fun onExportEventToCalendar(ev: ExportEventToCalendarEvent) {
        val profile = sharedPreferences.getOwnProfile()

        ev.post.event?.let {
            Analytics.with(this)
                .track(
                    TrackEvents.onEventExportCalendar(
                        profile,
                        ev.post,
                        null,
                        null,
                        "Event Isolated",
                    ),
                )
        } ?: run {
            Analytics.with(this)
                .track(
                    TrackPosts.onPostExportToCalendar(
                        profile,
                        ev.post,
                        null,
                        null,
                        "Post Isolated",
                    ),
                )
        }

        val start = Calendar.getInstance()
        start.time = ev.post.event?.startDate!!
        val end = Calendar.getInstance()
        end.time = ev.post.event?.endDate!!

        val intent = Intent(Intent.ACTION_INSERT)
            .setData(Events.CONTENT_URI)
            .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, start.timeInMillis)
            .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end.timeInMillis)
            .putExtra(Events.TITLE, ev.post.event?.title)
            .putExtra(Events.DESCRIPTION, ev.post.event?.text)

        ev.post.event?.location?.let {
            intent.putExtra(Events.EVENT_LOCATION, ev.post.event?.location?.address)
        }

        startActivity(intent)
        viewModel.trackExportToCalendar(ev.post.event!!)
    }

    @Subscribe
    fun onEditPhoneNumber(event: EditPhoneClickEvent) {
        navHostFragment.getCurrentFragment(ShowEditPhoneNumberAction(event, this))
    }

    /**
     * The three onEditCareer overloads are told apart by parameter type, since Otto dispatches on
     * the event class.
     */
    @Subscribe
    fun onEditCareer(event: AddCareerClickEvent) {
        navHostFragment.getCurrentFragment(ShowAddCareerAction)
    }

    @Subscribe
    fun onEditCareer(event: EditCareerClickEvent) {
        navHostFragment.getCurrentFragment(ShowEditCareerAction(event))
    }

    @Subscribe
    fun onEditCareer(event: EditEducationClickEvent) {
        navHostFragment.getCurrentFragment(ShowEditEducationAction(event))
    }

    /**
     * On the own profile the stored pk is used; on another user's profile the event's profile is
     * required and nothing happens without it. Both cases are tracked as a section opening.
     */
    @Subscribe
    fun onOpenAllFriends(event: OpenAllFriendsEvent) {
        navHostFragment.getCurrentFragment { fragment ->
            when (fragment) {
                is MyProfileFragment -> {
                    trackProfileSectionOpened(
                        event.section,
                        profile,
                    )
                    if (sharedPreferences.getOwnProfile() != null) {
                        fragment.showAllFriends(
                            sharedPreferences.getOwnProfile().pk.toInt(),
                            event.initialTab,
                        )
                    }
                }
                is UserProfileFragment -> {
                    event.profile?.let { otherProfile ->
                        trackProfileSectionOpened(
                            event.section,
                            otherProfile,
                        )
                        fragment.showAllFriends(otherProfile.pk.toInt(), event.initialTab)
                    }
                }
            }
        }
    }

    private fun trackProfileSectionOpened(
        section: String?,
        otherProfile: Profile,
    ) {
        Analytics.with(this)
            .track(
                TrackProfile.onSectionOpened(
                    profile,
                    otherProfile,
                    section,
                ),
            )
    }

    /**
     * The composer handlers share one pattern: extras go into the intent, and when contextualFlag
     * is true the intent is launched through newPostActivityResult and the return leaves the whole
     * handler, as apply's lambda is inline; otherwise it is started without a result.
     */
    @Subscribe
    fun onDialogCreatePost(event: DialogCreatePostEvent) {
        val intent = Intent(this, PostComposerActivity::class.java).apply {
            putExtra("create_context", event.createContext)
            event.raft?.let { putExtra("raft_info_data", it) }
            // An empty postType is left out of the intent.
            event.postType?.takeIf { it.isNotEmpty() }?.let {
                putExtra("new_post_type", event.postType)
            }
            event.media?.let { putExtra("media_uri", it) }
            // Contextual composers report their result back
            event.contextualFlag?.takeIf { flag -> flag == true }?.let {
                putExtra("contextual_flag", true)
                putExtra("contextual_type", event.contextualType)
                putExtra("contextual_bookmark_filter", event.contextualBookmark as Serializable?)
                newPostActivityResult.launch(this)
                return
            }
        }
        startActivity(intent)
    }

    @Subscribe
    fun onDialogCreateEvent(event: DialogCreateEvent) {
        val intent = Intent(this, EventComposerActivity::class.java).apply {
            putExtra("create_context", event.createContext)
            putExtra("new_post_type", "new_event_post")
            event.raft?.let { putExtra("raft_info_data", it) }
            event.room?.let { putExtra("locked_room", it) }
            event.contextualFlag?.takeIf { flag -> flag == true }?.let {
                putExtra("contextual_flag", true)
                putExtra("contextual_type", event.contextualType)
                putExtra("contextual_bookmark_filter", event.contextualBookmark as Serializable?)
                newPostActivityResult.launch(this)
                return
            }
        }
        startActivity(intent)
    }

    @Subscribe
    fun onDialogCreatePoll(event: DialogCreatePollEvent) {
        val intent = Intent(this, PollComposerActivity::class.java).apply {
            putExtra("create_context", event.createContext)
            event.raft?.let { putExtra("raft_info_data", it) }
            event.contextualFlag?.takeIf { flag -> flag == true }?.let {
                putExtra("contextual_flag", true)
                putExtra("contextual_type", event.contextualType)
                putExtra("contextual_bookmark_filter", event.contextualBookmark as Serializable?)
                newPostActivityResult.launch(this)
                return
            }
        }
        startActivity(intent)
    }

    @Subscribe
    fun onDialogCreateChecklist(event: DialogCreateChecklistEvent) {
        val intent = Intent(this, ListComposerActivity::class.java).apply {
            putExtra("new_post_type", "new_list_post")
            putExtra("new_list_type", ListSubtype.Checklist.id)
            event.raft?.let { putExtra("raft_info_data", it) }
            event.contextualFlag?.takeIf { flag -> flag == true }?.let {
                putExtra("contextual_flag", true)
                putExtra("contextual_type", event.contextualType)
                putExtra("contextual_bookmark_filter", event.contextualBookmark as Serializable?)
                newPostActivityResult.launch(this)
                return
            }
        }
        startActivity(intent)
    }

    @Subscribe
    fun onDialogCreateDirectory(event: DialogCreateDirectoryEvent) {
        val intent = Intent(this, ListComposerActivity::class.java).apply {
            putExtra("new_post_type", "new_list_post")
            putExtra("new_list_type", ListSubtype.Directory.id)
            event.raft?.let { putExtra("raft_info_data", it) }
            event.contextualFlag?.takeIf { flag -> flag == true }?.let {
                putExtra("contextual_flag", true)
                putExtra("contextual_type", event.contextualType)
                putExtra("contextual_bookmark_filter", event.contextualBookmark as Serializable?)
                newPostActivityResult.launch(this)
                return
            }
        }
        startActivity(intent)
    }

    @Subscribe
    fun onDialogCreateGuide(event: DialogCreateGuideEvent) {
        val intent = Intent(this, ListComposerActivity::class.java).apply {
            putExtra("new_post_type", "new_list_post")
            putExtra("new_list_type", ListSubtype.Guide.id)
            event.raft?.let { putExtra("raft_info_data", it) }
            event.contextualFlag?.takeIf { flag -> flag == true }?.let {
                putExtra("contextual_flag", true)
                putExtra("contextual_type", event.contextualType)
                putExtra("contextual_bookmark_filter", event.contextualBookmark as Serializable?)
                newPostActivityResult.launch(this)
                return
            }
        }
        startActivity(intent)
    }

    @Subscribe
    fun onDialogCreateVirtualTour(event: DialogCreateVirtualTourEvent) {
        val intent = Intent(this, ListComposerActivity::class.java).apply {
            putExtra("new_post_type", "new_list_post")
            putExtra("new_list_type", ListSubtype.VirtualTour.id)
            event.raft?.let { putExtra("raft_info_data", it) }
            event.contextualFlag?.takeIf { flag -> flag == true }?.let {
                putExtra("contextual_flag", true)
                putExtra("contextual_type", event.contextualType)
                putExtra("contextual_bookmark_filter", event.contextualBookmark as Serializable?)
                newPostActivityResult.launch(this)
                return
            }
        }
        startActivity(intent)
    }

    @Subscribe
    fun onDialogCreateAnnouncement(event: DialogCreateAnnouncementEvent) {
        // Announcements are never launched for a result, and the raft goes under the raft key
        // rather than raft_info_data.
        val intent = Intent(this, AnnouncementComposerActivity::class.java).apply {
            putExtra("should_update_community", true)
            event.raft?.let { putExtra("raft", it) }
        }
        startActivity(intent)
    }

    /**
     * The dialog title and text come from the server reply.
     */
    @Subscribe
    fun onPendingProductSuccessEvent(event: PendingProductEmailSuccessEvent) {
        hideBaseLoading()
        ViewUtils.makeAlertDialog(
            this,
            event.response.title,
            event.response.text,
            R.string.ok,
            { dialog, _ ->
                dialog.dismiss()
            },
            null,
            null,
            false,
        ).show()
    }

    @Subscribe
    fun onProfileClicked(event: ProfileClicked) = navHostFragment.getCurrentFragment(profileClickedAction(event))

    /**
     * The support click is tracked first, then the web view opens from inside the current-fragment
     * callback.
     */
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

    /**
     * The explore tab is titled with the community's informal name when custom naming is on and
     * the default string otherwise. SVG avatars load through Coil with an SVG decoder and circle
     * crop, others through loadUsingSharp; the profile image URL must be non-null.
     */
    private fun setCustomNavigationView(profile: Profile) {
        binding.profileImageNavBar.outlineProvider = null
        val customMemberPageName = profile.activeCommunity?.isExploreCustomPageNameEnabled
        if (customMemberPageName == true) {
            binding.bottomNavigationView.menu.findItem(R.id.exploreFragment).title =
                profile.activeCommunity.informalName
        } else {
            binding.bottomNavigationView.menu.findItem(R.id.exploreFragment).title =
                getString(R.string.menu_community)
        }

        val url = profile.profileImage.url!!
        if (url.isSVG) {
            binding.profileImageNavBar.load(url) {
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
     * fitsSystemWindows adds the window insets as padding, and turning it off does not remove
     * padding already applied, so it is reset to zero here.
     */
    fun setFitSystemWindows(state: Boolean) {
        mainContainer!!.fitsSystemWindows = state

        if (!state) {
            mainContainer!!.setPadding(0, 0, 0, 0)
        }
    }

    /**
     * Both only set a LoadingState in the view model; the observer in onCreate turns it into
     * overlay visibility.
     */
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
        hideBaseLoading()
        showErrorSnackBar(getString(R.string.something_went_wrong))
    }

    @Subscribe
    fun onErrorForSnackBar(forSnackBarEvent: ErrorForSnackBarEvent) {
        showErrorSnackBar(forSnackBarEvent.errorMessage)
    }


    /**
     * A long error snackbar on the root view with no action button.
     */
    private fun showErrorSnackBar(errorMessage: String) =
        ViewUtils.makeErrorSnackBar(binding.root, errorMessage, null, Snackbar.LENGTH_LONG).show()


    @Subscribe
    fun onNotRaftMemberEvent(event: NotRaftMemberEvent) {
        processNotRaftMember(event.raft)
    }

    @Subscribe
    fun onOpenNotificationSettings(event: OpenNotificationSettingsEvent) {
        navigateToNotificationSettingsFragment()
    }

    @Subscribe
    fun onNotificationsSettingsClicked(event: NotificationsSettingsClickedEvent) {
        navigateToNotificationSettingsFragment()
    }

    /**
     * Follow and unfollow both track analytics from the stored profile, which needs an active
     * community, before the request goes to the view model.
     */
    @Subscribe
    fun onFollowClick(event: MemberFollow) {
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

    /**
     * Loads the avatar with Glide through a Sharp edit that resizes it to the avatar_vote_size
     * width, then crops it to a circle.
     */
    @Subscribe
    fun onUpdateBottomNavigationProfileImage(event: UpdateBottomNavigationProfileImageEvent) {
        Glide.with(this)
            .load(
                SharpUtils.getSharpBody(
                    event.url,
                    SharpEdits(resize = SharpEditResize(width = resources.getDimension(R.dimen.avatar_vote_size).toInt()))
                )
            )
            .transform(CircleCrop()).into(binding.profileImageNavBar)
    }

    /**
     * The in-memory profile's active community is set before tracking, so the track reports the
     * new community.
     */
    private fun trackActivityCommunityChanged(community: Community) {
        profile.activeCommunity = community
        val anActivityCommunityChanged =
            TrackNavigation.anActivityCommunityChanged(profile)
        Analytics.with(this).track(anActivityCommunityChanged)
    }

    @Subscribe
    fun onNoInternetConnection(event: NoInternetConnectionEvent) {
        ViewUtils.makeAlertDialog(this,
            R.string.something_went_wrong,
            R.string.please_check_your_connection,
            R.string.try_again) { dialog, _ ->
            dialog.dismiss()
        }.show()
    }

    fun getNudges(): List<UserNudge> = viewModel.getNudges()

    /** The nudges of the last fetch, as fragments read them. */
    val nudges: List<UserNudge>?
        @JvmName("nudgesValue") get() = viewModel.getNudges()

    /**
     * Lets any screen send a user event over the bus; chatroomId defaults to null.
     */
    @Subscribe
    fun onSendUserEvent(event: SendUserEvent) {
        viewModel.sendUserEvent(event.event, chatroomId = event.chatroomId)
    }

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

        // Each menu entry either starts a tour coroutine or opens a help page in WebViewActivity.
        fragment.show(supportFragmentManager, fragment.tag)
    }

    /**
     * Like the other tours, waits 250 ms in lifecycleScope, so the tour is cancelled if the
     * activity is destroyed during the wait.
     */
    private fun startEventsTour() {
        lifecycleScope.launch {
            delay(250)
            navHostFragment.getCurrentFragment(eventsTourAction())
        }
    }

    private fun startPostsTour() {
        lifecycleScope.launch {
            // wait for posts to load
            delay(250)
            navHostFragment.getCurrentFragment(PostsTourStarter)
        }
    }


    private fun onBasicsClicked() {

        val intent = Intent(this, WebViewActivity::class.java).apply {
            putExtra("title", getString(R.string.raftr_basics))
            putExtra("url", "https://support.app.example/support/solutions/articles/153000142127-basics-overview")
        }
        startActivity(intent)
    }



    private fun startHomeTour() {
        lifecycleScope.launch {
            // wait for the current fragment to load
            delay(250)
            navHostFragment.getCurrentFragment(HomeTourStarter)
        }
    }


    private fun startProfileTour() {
        lifecycleScope.launch {
            // wait for the current fragment to load
            delay(250)
            navHostFragment.getCurrentFragment(ProfileTourStarter)
        }
    }

    private fun onContactUsClicked() {
        val intent = Intent(this, WebViewActivity::class.java).apply {
            putExtra("title", getString(R.string.contact_us))
            putExtra("url", "https://support.app.example/support/tickets/new")
        }
        startActivity(intent)
    }

    private fun onFAQsClicked() {
        val intent = Intent(this, WebViewActivity::class.java).apply {
            putExtra("title", getString(R.string.faqs))
            putExtra("url", "https://support.app.example/support/solutions/articles/153000142133-member-faqs")
        }
        startActivity(intent)
    }



    /**
     * This activity works through MainViewModel rather than a presenter, so the base class
     * receives null.
     */
    override fun getBasePresenter(): BasePresenter? = null




    /**
     * Event classes
     */


    data class SendUserEvent(val event: String, val chatroomId: Int? = null)

    /**
     * Handled by onReactClicked, which tracks the emoji and passes callbackReacted to the view
     * model.
     */
    data class ReactToPostEvent(val post: Post, val emoji: String, val callbackReacted: (reactions: Reactions) -> Unit)

    /**
     * Handled by onUnLikeClicked, which passes group and callbackReacted to removePostReaction.
     */
    data class RemovePostReactionEvent(val post: Post, val group: String, val callbackReacted: (reactions: Reactions) -> Unit)

    /**
     * Holds the home_navigation codes read by analyzeIntent, the share modes read by
     * onShortUrlSuccess, and request codes matched in onActivityResult.
     */
    companion object {
        const val HOME_NAVIGATION = "home_navigation"

        /**
         * A missing home_navigation extra reads as 1, equal to HOME_EXPLORE, which has no branch
         * in analyzeIntent; HOME_MESSAGES has none there either.
         */
        const val HOME_POSTS = 0
        const val HOME_EXPLORE = 1
        const val HOME_NEW_POST = 2
        const val HOME_RAFT = 6
        const val HOME_MESSAGES = 4
        const val HOME_EVENTS = 5
        const val HOME_CHATROOM = 7
        const val HOME_DM = 8
        const val HOME_UNSUBSCRIBE = 9
        const val HOME_SETTINGS = 10
        const val HOME_INVITED_BY = 11

        const val HOME_CHANGE_ACTIVE_COMMUNITY = 12

        /**
         * Set on viewModel.shareMode by the share-click handlers; onShortUrlSuccess treats 1 and 2
         * alike as a post share.
         */
        const val SHARE_POST = 1
        const val SHARE_EVENT = 2
        const val SHARE_RAFT = 3
        const val SHARE_ROOM = 4

        /**
         * Passed to startActivityForResult in onAdminDeletePost and matched in onActivityResult.
         */
        const val DELETE_POST_REQUEST = 300

        /**
         * Of the three contextual codes, only POSTS_CONTEXTUAL_CREATE is matched in
         * onActivityResult here.
         */
        const val RAFT_POSTS_CONTEXTUAL_CREATE = 402
        const val POSTS_CONTEXTUAL_CREATE = 401
        const val EVENTS_CONTEXTUAL_CREATE = 403
        /**
         * Passed as the raft feature whenever a notification or link names none.
         */
        const val RAFT_FEATURE_DEFAULT = -1

        const val CAMERA_REQUEST_CODE = 807
        const val ADD_MEDIA_REQUEST_CODE = 808

        /**
         * Request code for the immediate Play update flow started in onCreate.
         */
        const val UPDATE_APP_REQUEST = 5050
    }

}
