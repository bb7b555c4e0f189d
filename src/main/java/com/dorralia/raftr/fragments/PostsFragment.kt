/*
 * Hosts the home posts feed. It keeps its binding and a single PostsView across view recreation,
 * and it forwards profile changes, filters, permission grants and media results to that view. It
 * is on the Otto bus only between onStart and onStop, so topic filter events reach the feed only
 * while the screen is started. The navigate methods build argument Bundles by hand and go by
 * destination id through the nav controller. A two-step showcase tour is driven by the tourStep
 * counter.
 */
package com.dorralia.raftr.fragments

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.navigation.fragment.findNavController
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.databinding.FragmentPostsBinding
import com.dorralia.raftr.events.CommentPostClicked
import com.dorralia.raftr.events.PostClicked
import com.dorralia.raftr.events.ProfileClicked
import com.dorralia.raftr.events.explore.OpenPostDetailEvent
import com.dorralia.raftr.events.filtertopics.SaveFilteredTopicsEvent
import com.dorralia.raftr.events.post.OpenListLocationsMapEvent
import com.dorralia.raftr.events.posts.ToggleYoursPostsFeedHotEvent
import com.dorralia.raftr.explore.shouldShowNotificationsNudge
import com.dorralia.raftr.main.ui.MainActivity
import com.dorralia.raftr.mvp.view.fragment.PostsView
import com.dorralia.raftr.nudge.UserNudge
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.ChatUtils
import com.dorralia.raftr.utils.SearchType
import com.dorralia.raftr.utils.getRectangleShapeShowcaseView
import com.squareup.otto.Subscribe

/**
 * The Posts tab: the community header and the home posts feed. It has no actions of its own in
 * the graph, so it navigates by destination id.
 */
class PostsFragment : BaseFragment() {

    /**
     * Kept across view recreation: onCreateViewEvent inflates only while this is null, so
     * returning to the tab reuses the same views and the PostsView bound to them.
     */
    private var binding: FragmentPostsBinding? = null
    private var postsView: PostsView? = null
    /**
     * 0 means no tour is running, and 1 and 2 are the steps showTourStep can show. Any other value
     * makes it return without showing anything.
     */
    private var tourStep = 0
    override val viewModel: BaseViewModel? = null

    override fun getPageName(): String = "Feed Posts"

    override fun onCreateViewEvent(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (binding == null) binding = FragmentPostsBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun setPresenterInstance(): BaseFragmentPresenter? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Built and set up once, on the first onViewCreated. Later calls only re-initialise it
        // with the current profile.
        if (postsView == null) {
            postsView = PostsView(this, binding!!).also { it.setupView() }
        }
        // Runs on every view creation so the header follows the profile's current community.
        postsView?.initWithProfile(profile)
        (activity as? MainActivity)?.let { setNudgeView(it.nudges) }
        trackPageViewed()
    }

    /**
     * Re-reads the profile and clears the filters before refreshing, so the refreshed feed starts
     * with no filter left over from the previous community.
     */
    fun refreshActiveCommunity() {
        postsView?.initWithProfile(profile)
        postsView?.clearFilters()
        postsView?.refreshPostsFeed()
    }

    fun setNudgeView(nudges: List<UserNudge>?) {
        // The decision rests entirely on shouldShowNotificationsNudge; a null list is passed to it
        // as is.
        if (shouldShowNotificationsNudge(nudges)) postsView?.showNotificationsNudge() else postsView?.hideNotificationsNudge()
    }

    fun onPostUpdated(post: Post) {
        postsView?.updatePost(post)
    }

    fun onToggleFeedHotEvent(event: ToggleYoursPostsFeedHotEvent) {
        postsView?.onToggleFeedHotEvent(event)
    }

    /** The quick create's permissions, granted to the codes HomeFeedPresenter asked with. */
    fun onPermissionsGranted(requestCode: Int) {
        // Codes other than the camera code, 4 and 7 are ignored.
        when (requestCode) {
            MainActivity.CAMERA_REQUEST_CODE -> postsView?.openCamera()
            4 -> postsView?.openGallery()
            7 -> postsView?.openGiphy()
        }
    }

    /** The quick create's camera (no data) or gallery result. */
    fun onMediaResult(uri: Uri?) {
        // A null Uri is taken as a finished camera capture, and a non-null one as a gallery pick.
        if (uri == null) postsView?.onPictureTaken() else postsView?.onMediaSelected(uri)
    }

    override fun onStart() {
        super.onStart()
        // Registered only while started, so the Subscribe handler below gets nothing outside
        // onStart to onStop.
        BusProvider.register(this)
    }

    override fun onStop() {
        // Unregisters before super.onStop, the mirror of registering after super.onStart.
        BusProvider.unregister(this)
        super.onStop()
    }

    /** Topics picked on a post's own screen filter the feed. */
    @Subscribe
    fun onTopicsFiltered(event: SaveFilteredTopicsEvent) = postsView?.filter(event.selectedIds, event.filterName)

    /** Two steps: the search bar, then the notifications bell. */
    fun startPostsTour() {
        // Always restarts from the first step, even when a tour is already showing.
        tourStep = 1
        showTourStep()
    }

    private fun showTourStep() {
        // Without a view binding the step is skipped silently.
        val header = binding?.header ?: return
        // Steps other than 1 and 2 return here, which is how continuing past step 2 ends the tour.
        val (target, title, description) = when (tourStep) {
            1 -> Triple(header.headerSearchBar, R.string.posts_tour_step_1_title, R.string.posts_tour_step_1_description)
            2 -> Triple(header.notificationsContainer, R.string.posts_tour_step_2_title, R.string.posts_tour_step_2_description)
            else -> return
        }
        // Continue increments tourStep and calls showTourStep again, while dismiss resets it to 0.
        // For example, continue on step 1 shows step 2, whose button reads done; continue there
        // makes the step 3, which shows nothing.
        getRectangleShapeShowcaseView(
            requireActivity(), target, getString(title), getString(description),
            getString(if (tourStep == 2) R.string.done else R.string.continue_label), tourStep,
            { tourStep++; showTourStep() }, { tourStep = 0 },
        ).show(requireActivity())
    }

    /**
     * Navigates by destination id rather than by action, so each key put below must match that
     * destination's argument names.
     */
    private fun navigate(destination: Int, args: Bundle = Bundle()) {
        findNavController().navigate(destination, args)
    }

    fun navigateToMessagesFragment(mediaUri: Uri?) {
        navigate(R.id.createMessageFragment, Bundle().apply {
            putSerializable("messageType", CreateMessageFragment.NewMessageType.ALL)
            putParcelable("messageImageUri", mediaUri)
        })
    }

    fun navigateToProfileFragment(profile: Profile, communityId: Int) {
        navigate(R.id.userProfileFragment, Bundle().apply {
            putString("user_id", profile.pk.toString())
            putInt("home_community_pk", communityId)
        })
    }

    fun navigateToProfileFragment(event: ProfileClicked) {
        // A click on the viewer's own profile opens the own-profile screen instead.
        if (event.pk == profile.pk.toString()) {
            navigateToMyProfileFragment()
            return
        }
        // A pk that is not a number, such as "abc", does nothing. A numeric one that is 0 or less,
        // such as "0", is dropped by the check below.
        val pk = event.pk.toIntOrNull() ?: return
        // The profile is rebuilt from the event's name, image and pk, and the community is the
        // viewer's active one.
        if (pk > 0) navigateToProfileFragment(Profile(event.name, event.imageUrl, pk), profile.activeCommunity.pk)
    }

    fun navigateToMyProfileFragment() = navigate(R.id.myProfileFragment)

    fun navigateToSearchFragment() = navigate(R.id.searchFragment)

    fun navigateToNotificationsFragment() = navigate(R.id.notificationsFragment)

    fun navigateToRaftComposerFragment() = navigate(R.id.raftComposerFragment)

    /**
     * Opens raft results with an empty query. The your_rafts flag is the caller's choice.
     */
    fun navigateToSearchResultsFragment(isYourRafts: Boolean) {
        navigate(R.id.searchResultsFragment, Bundle().apply {
            putBoolean("your_rafts", isYourRafts)
            putString("mode", SearchType.RAFT.toString())
            putString("query", "")
        })
    }

    /**
     * Unlike the raft search, no your_rafts key is put here.
     */
    fun navigateToSearchEventsFragment() {
        navigate(R.id.searchResultsFragment, Bundle().apply {
            putString("mode", SearchType.EVENT.toString())
            putString("query", "")
        })
    }

    fun navigateToRaft(raftPk: Int) = navigateToRaftFrontPageFragment(raftPk)

    fun navigateToRaftFrontPage(raftPk: Int, showPostsFeed: Boolean, post: Post?) =
        navigateToRaftFrontPageFragment(raftPk, showPostsFeed, post)

    fun navigateToRaftFrontPageFragment(raftPk: Int, showPostsFeed: Boolean = false, post: Post? = null) {
        navigate(R.id.raftFrontPageFragment, Bundle().apply {
            putInt("raft_pk", raftPk)
            // raft_feature is always -1 from this screen.
            putInt("raft_feature", -1)
            putBoolean("show_posts", showPostsFeed)
            // post is put only when present, so the destination finds no key rather than a null.
            if (post != null) putSerializable("post", post)
        })
    }

    fun navigateToChannelRequestsFragment(roomPk: String?, mode: Int) {
        navigate(R.id.channelRequestsFragment, Bundle().apply {
            putString("room_pk", roomPk)
            putInt("mode", mode)
        })
    }

    fun navigateToPostFragment(postId: String, addComment: Boolean = false) {
        navigate(R.id.isolatedViewFragment, Bundle().apply {
            putString("post_id", postId)
            putBoolean("add_comment", addComment)
        })
    }

    fun navigateToPostFragment(event: PostClicked) = navigateToPostFragment(event.post.pk.toString())

    fun navigateToPostFragment(event: OpenPostDetailEvent) = navigateToPostFragment(event.postId)

    fun navigateToPostFragment(post: Post, addComment: Boolean) = navigateToPostFragment(post.pk.toString(), addComment)

    fun navigateToCommentsFragment(event: CommentPostClicked) =
        navigateToPostFragment(event.post.pk.toString(), event.addComment)

    fun navigateToGroupChatFragment(profile: Profile, messagePk: Int, showPermissions: Boolean) {
        navigate(R.id.groupChatFragment, Bundle().apply {
            // profile.pk!! throws when the profile has no pk. Unlike
            // navigateToGroupChatFragment(Room), room is false here.
            putInt("room_pk", profile.pk!!)
            putString("room_name", profile.name)
            putBoolean("room", false)
            putBoolean("show_permission", showPermissions)
            putInt("message_pk", messagePk)
        })
    }

    fun navigateToChatGroupFragment(roomPk: Int, roomName: String?, isRoom: Boolean) {
        navigate(R.id.groupChatFragment, Bundle().apply {
            putInt("room_pk", roomPk)
            putString("room_name", roomName)
            putBoolean("room", isRoom)
        })
    }

    /** A raft's room opens as its channel; any other room as a group chat. */
    fun navigateToGroupChatFragment(room: Room) {
        val raft = room.raft
        if (raft != null) {
            navigate(R.id.raftChannelFragment, Bundle().apply {
                // A raft's room also sends the raft's name. The group chat branch below takes its
                // name from ChatUtils rather than room.name.
                putInt("room_pk", room.pk.toInt())
                putString("room_name", room.name)
                putString("raft_name", raft.name)
            })
        } else {
            navigateToChatGroupFragment(room.pk.toInt(), ChatUtils.getChatRoomName(room), true)
        }
    }

    fun navigateToLocationsMap(event: OpenListLocationsMapEvent) {
        navigate(R.id.listLocationsMapFragment, Bundle().apply {
            // Copied into an ArrayList, which is Serializable, before being put.
            putSerializable("items", ArrayList(event.items))
            // Coordinates are put only as a pair; if either is missing, neither key is set.
            if (event.latitude != null && event.longitude != null) {
                putDouble("latitude", event.latitude)
                putDouble("longitude", event.longitude)
            }
        })
    }
}
