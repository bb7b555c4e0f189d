/*
 * Factory functions that give MainActivity its callbacks. These are result handlers taking (ok,
 * Intent?), permission handlers taking a Boolean, a FlowCollector of MainState, and actions
 * applied to the current Fragment. Most functions only wrap a named action class. The few written
 * out here pass the result on to the activity or the bus. The image callbacks form a chain: a
 * camera photo goes to startImageCrop, a gallery pick to copyFileAndSetSelected, and the crop
 * result is posted as UpdateCroppedThumbnailEvent.
 */
package com.dorralia.raftr.main.ui

import android.content.Intent
import android.net.Uri
import androidx.core.content.IntentCompat
import androidx.fragment.app.Fragment
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.profile.Community
import com.dorralia.raftr.common.extensions.getSerializableCompat
import com.dorralia.raftr.events.NotificationClickedEvent
import com.dorralia.raftr.events.OnRaftClicked
import com.dorralia.raftr.events.ProfileClicked
import com.dorralia.raftr.events.home.StartChatRoomsScreenEvent
import com.dorralia.raftr.events.home.StartGroupChatScreenEvent
import com.dorralia.raftr.events.home.StartRaftInfoScreenEvent
import com.dorralia.raftr.events.home.StartRaftPostsScreenEvent
import com.dorralia.raftr.events.home.StartSectionDetailScreenEvent
import com.dorralia.raftr.events.post.PostProfileClicked
import com.dorralia.raftr.events.posts.OpenCommentView
import com.dorralia.raftr.events.raftfp.StartRaftLevelEventsScreenEvent
import com.dorralia.raftr.events.userprofile.ChangeActiveCommunityReceivedEvent
import com.dorralia.raftr.events.userprofile.UpdateCroppedThumbnailEvent
import com.dorralia.raftr.nudge.UserNudge
import com.dorralia.raftr.utils.BusProvider
import kotlinx.coroutines.flow.FlowCollector
import java.io.File

/*
 * The callbacks MainActivity hands to its result launchers, its state flow and the fragment on
 * screen (navHostFragment.getCurrentFragment), by the names it calls them.
 */

internal fun requestGalleryPermissionCallback(activity: MainActivity): (Boolean) -> Unit =
    GalleryPermissionResultAction(activity)

/**
 * Like the gallery variant, this only wraps the permission result in its action class.
 */
internal fun requestCameraPermissionCallback(activity: MainActivity): (Boolean) -> Unit =
    CameraPermissionResultAction(activity)

/** A photo taken for a poll option is at the activity's currentPhotoPath; it goes to the crop. */
internal fun cameraResultCallback(activity: MainActivity): (Boolean, Intent?) -> Unit = { ok, _ ->
    val path = activity.currentPhotoPath
    if (ok && path != null) {
        // A failed or cancelled capture, or a null currentPhotoPath, does nothing. The Intent is
        // ignored because the photo is read from the file at that path.
        activity.startImageCrop(Uri.fromFile(File(path)))
    }
}

/** A picked image is copied into the app's files first, then cropped. */
internal fun galleryResultCallback(activity: MainActivity): (Boolean, Intent?) -> Unit = { ok, data ->
    val uri = data?.data
    if (ok && uri != null) {
        // Only a successful pick with a URI goes on. The copy runs in the success listener, so a
        // failed read selects nothing and reports nothing here.
        activity.safHelper.openFileUsingStorageAccessFramework(activity.contentResolver, uri)
            .addOnSuccessListener { nameAndContent -> activity.copyFileAndSetSelected(nameAndContent) }
    }
}

/** The cropped image comes back under "media_uri" and is handed on as the cropped thumbnail. */
internal val cropResultCallback: (Boolean, Intent?) -> Unit = { _, data ->
    val uri = data?.let { IntentCompat.getParcelableExtra(it, "media_uri", Uri::class.java) }
    if (uri != null) {
        // The ok flag is not checked: any result carrying "media_uri" is posted, and one without
        // it is dropped.
        BusProvider.getInstance().post(UpdateCroppedThumbnailEvent(uri))
    }
}

/** A community joined through a code or a persona choice becomes the active one. */
internal fun communityJoinedResultCallback(activity: MainActivity): (Boolean, Intent?) -> Unit = { ok, data ->
    val community = data?.getSerializableCompat("community", Community::class.java)
    if (ok && community != null) {
        // The overlay is shown before onChangeActiveCommunity runs. A failed result or a missing
        // "community" extra shows nothing.
        activity.showWaitOverlay()
        activity.onChangeActiveCommunity(ChangeActiveCommunityReceivedEvent(community))
    }
}

/**
 * Wraps the share result in its action class; the launcher that calls it passes ok and the Intent.
 */
internal fun shareEventResultCallback(activity: MainActivity): (Boolean, Intent?) -> Unit =
    ShareEventActivityResultAction(activity)

internal fun newPostResultCallback(activity: MainActivity): (Boolean, Intent?) -> Unit =
    NewPostActivityResultCallback(activity)

/** Each state of the view model goes to the activity's handler. */
internal fun statesCollector(activity: MainActivity): FlowCollector<MainState> =
    FlowCollector { state -> activity.handleMainState(state) }

/**
 * Each factory below returns a new action holding its arguments. The activity applies it to the
 * fragment on screen.
 */
internal fun onNudgesFetchedAction(nudges: List<UserNudge>): (Fragment) -> Unit = NudgesFetchedAction(nudges)

internal fun onPostUpdatedAction(post: Post): (Fragment) -> Unit = PostUpdatedAction(post)

internal fun onPostUpdatedForNotificationsAction(event: NotificationClickedEvent): (Fragment) -> Unit =
    PostUpdatedForNotificationsAction(event)

internal fun onGetProfileAction(profile: Profile, event: NotificationClickedEvent): (Fragment) -> Unit =
    NotificationGroupChatAction(profile, event)

internal fun onCreateProfileActivityCallAction(profile: Profile): (Fragment) -> Unit =
    ProfileActivityCallCallback(profile)

internal fun onDeletePostSuccessAction(post: Post): (Fragment) -> Unit = DeletePostSuccessCallback(post)

internal fun raftClickedFragmentAction(event: OnRaftClicked): (Fragment) -> Unit = RaftClickedAction(event)

/**
 * Takes the activity as well, like startGroupChatAction, so the action can reach it besides the
 * fragment.
 */
internal fun notificationClickedFragmentAction(event: NotificationClickedEvent, activity: MainActivity): (Fragment) -> Unit =
    NotificationClickedAction(event, activity)

/** Incoming or outgoing requests: the channel's requests, first tab. */
internal fun notificationChannelRequestsOneAction(event: NotificationClickedEvent): (Fragment) -> Unit =
    NotificationChannelRequestsOneAction(event)

/** A scheduled post: the channel's requests, second tab. */
internal fun notificationChannelRequestsTwoAction(event: NotificationClickedEvent): (Fragment) -> Unit =
    NotificationChannelRequestsTwoAction(event)

/** An event: the own profile, welcomed to the community the notification names. */
internal fun notificationMyProfileAction(event: NotificationClickedEvent): (Fragment) -> Unit =
    NotificationMyProfileAction(event)

/** A removed post: the notice of the removed content. */
internal fun notificationDeletedContentAction(event: NotificationClickedEvent): (Fragment) -> Unit =
    NotificationDeletedContentAction(event)

internal fun startRaftPostsAction(event: StartRaftPostsScreenEvent): (Fragment) -> Unit = StartRaftPostsAction(event)

internal fun startRaftEventsAction(event: StartRaftLevelEventsScreenEvent): (Fragment) -> Unit =
    OnStartRaftEventsAction(event)

internal fun startChatRoomsAction(event: StartChatRoomsScreenEvent): (Fragment) -> Unit = StartChatRoomsAction(event)

internal fun startRaftInfoAction(event: StartRaftInfoScreenEvent): (Fragment) -> Unit = OnStartRaftInfoAction(event)

internal fun startSectionDetailAction(event: StartSectionDetailScreenEvent): (Fragment) -> Unit =
    StartSectionDetailAction(event)

/**
 * No constructor call here: the name is an object, so every call returns the same instance. The
 * same holds for searchBarClickedAction, myProfileExploreRaftsAction, showCheckInAction and
 * eventsTourAction.
 */
internal fun discoverEventsClickedAction(): (Fragment) -> Unit = DiscoverEventsClickedCallback

internal fun startGroupChatAction(event: StartGroupChatScreenEvent, activity: MainActivity): (Fragment) -> Unit =
    OnStartGroupChatAction(event, activity)

internal fun searchBarClickedAction(): (Fragment) -> Unit = SearchBarClickedAction

internal fun profileClickedAction(event: ProfileClicked): (Fragment) -> Unit = ProfileClickedAction(event)

internal fun openCommentViewAction(event: OpenCommentView): (Fragment) -> Unit = OpenCommentViewAction(event)

internal fun myProfileExploreRaftsAction(): (Fragment) -> Unit = MyProfileExploreRaftsAction

internal fun postProfileClickedAction(event: PostProfileClicked): (Fragment) -> Unit = PostProfileClickedAction(event)

internal fun showCheckInAction(): (Fragment) -> Unit = ShowCheckInAction

internal fun eventsTourAction(): (Fragment) -> Unit = EventsTourStarter
