/*
 * Presents the home posts feed: it turns view calls and Otto bus events into PostsViewModel
 * queries, model calls, analytics tracks and composer activity launches. Posts and timely content
 * take a loop: the reload methods reset the view and call the view model, and the LiveData
 * observers set up in init render each emitted list. Filter choices (topics, location, content
 * type, filter-by, hot sort) are written to the view model or shared preferences before
 * reloadPosts runs, so the fetch that follows starts from the new state. Contextual create flows
 * save the draft text in the model before opening the camera, gallery or Giphy, and the result
 * methods read it back to build the composer intent.
 */
package com.dorralia.raftr.mvp.presenter.fragment

import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import com.squareup.otto.Subscribe
import com.dorralia.raftr.R
import com.dorralia.raftr.adapters.PostsAdapter
import com.dorralia.raftr.analytics.Analytics
import com.dorralia.raftr.analytics.Track
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.base.BasePresenter
import com.dorralia.raftr.composer.PollComposerActivity
import com.dorralia.raftr.composer.PostComposerActivity
import com.dorralia.raftr.events.PostChangedEvent
import com.dorralia.raftr.events.SendCommentSuccessEvent
import com.dorralia.raftr.events.SendPostFailedEvent
import com.dorralia.raftr.events.create.ContextualDotsYoursClickedEvent
import com.dorralia.raftr.events.create.CreateContextualPollYoursClickedEvent
import com.dorralia.raftr.events.create.SelectYoursGifEvent
import com.dorralia.raftr.events.create.SelectYoursPhotoEvent
import com.dorralia.raftr.events.create.SendPostYoursSuccessEvent
import com.dorralia.raftr.events.create.TakeYoursPhotoEvent
import com.dorralia.raftr.events.filtertopics.GetTopicFailedEvent
import com.dorralia.raftr.events.home.FilterByClickedEvent
import com.dorralia.raftr.events.home.RefreshJoinedContentEvent
import com.dorralia.raftr.events.home.RetrieveTooltipsSuccessEvent
import com.dorralia.raftr.events.placeselector.CurrentPlacesResultEvent
import com.dorralia.raftr.events.placeselector.PredictionsResultEvent
import com.dorralia.raftr.events.placeselector.SearchPlacesEvent
import com.dorralia.raftr.events.post.CreateContextualYoursPostEvent
import com.dorralia.raftr.events.posts.ClearPostsFeedContentFilterEvent
import com.dorralia.raftr.events.posts.ClearPostsFeedLocationFilterEvent
import com.dorralia.raftr.events.posts.ClearPostsFeedTopicFilterEvent
import com.dorralia.raftr.events.posts.GetTopicsForPostsFeedEvent
import com.dorralia.raftr.events.posts.LoadMoreHomePostsEvent
import com.dorralia.raftr.events.posts.NavigateToEventsFeedEvent
import com.dorralia.raftr.events.posts.PollDetailFetchedEvent
import com.dorralia.raftr.events.posts.PollOptionClickedEvent
import com.dorralia.raftr.events.posts.PollRemoveVoteClickedEvent
import com.dorralia.raftr.events.posts.PollVoteFailedEvent
import com.dorralia.raftr.events.posts.PostsFeedContentFilterEvent
import com.dorralia.raftr.events.posts.PostsFeedLocationFilterEvent
import com.dorralia.raftr.events.posts.PostsFeedTopicFilterEvent
import com.dorralia.raftr.events.posts.PostsSuggestedLocationsPageReceivedEvent
import com.dorralia.raftr.events.posts.PostsSuggestedLocationsReceivedEvent
import com.dorralia.raftr.events.posts.RefreshHomePollPostEvent
import com.dorralia.raftr.events.posts.RefreshHomePostsEvent
import com.dorralia.raftr.events.posts.ToggleYoursPostsFeedHotEvent
import com.dorralia.raftr.events.raftinfo.MyCurrentLocationClickedEvent
import com.dorralia.raftr.events.raftinfo.RaftLocationSelectedEvent
import com.dorralia.raftr.fragments.ShowPostReactionNudgeEvent
import com.dorralia.raftr.giphy.GiphyLibrary
import com.dorralia.raftr.main.ui.MainActivity
import com.dorralia.raftr.mvp.model.fragment.HomeFeedModel
import com.dorralia.raftr.mvp.view.fragment.HomeFeedView
import com.dorralia.raftr.postsfeed.PostsFilterByBottomSheetFragment
import com.dorralia.raftr.postsfeed.PostsTypeFilterBottomSheetFragment
import com.dorralia.raftr.utils.ImagePicker
import com.dorralia.raftr.utils.ViewUtils
import com.dorralia.raftr.viewmodel.PostsViewModel
import com.dorralia.raftr.views.FilterTopicsBottomSheetFragment
import com.dorralia.raftr.views.LocationBottomSheetFragment
import java.io.IOException
import java.util.Locale

/**
 * The four callbacks report to the host: the poll vote event, the sort type string, a
 * content-filter triple, and the nudge y position. The content-filter triple is sent as
 * ("POST_TYPE", null, name) by the content filter and as (name, null, null) by filter-by.
 */
class HomeFeedPresenter(
        private val model: HomeFeedModel,
        private val view: HomeFeedView,
        activityPresenter: BasePresenter?,
        val callbackPollVoted: (PollOptionClickedEvent) -> Unit,
        val callbackContentListSorted: (String) -> Unit,
        val callbackContentFiltered: (String, String?, String?) -> Unit,
        val callbackShowPostReactionNudge: (Int) -> Unit
) : BaseFragmentPresenter(model, view, activityPresenter) {

    /**
     * Obtained from a ViewModelProvider keyed on the fragment, so it shares the fragment's
     * ViewModel scope and outlives configuration changes.
     */
    private val viewModel: PostsViewModel
    /**
     * Created lazily when the first suggested locations arrive, then reused while it is still
     * added.
     */
    private var locationsBottomSheetFragment: LocationBottomSheetFragment? = null
    /**
     * Built once in init and reused each time the topics filter is shown, so topics added to it
     * accumulate across pages.
     */
    private val topicsFilterBottomSheetFragment: FilterTopicsBottomSheetFragment

    /**
     * Replaced by a new instance on every openGiphy call.
     */
    private var giphyLibrary: GiphyLibrary? = null

    init {
        viewModel = ViewModelProvider(view.getFragment()).get(PostsViewModel::class.java)

        // The sheet gets the stored topic ids as its starting selection and a reference to
        // model.getPostTopics for loading more. Its callback drops any result where the ids or the
        // name are null or empty, so clearing topics never arrives through here;
        // ClearPostsFeedTopicFilterEvent handles that case.
        topicsFilterBottomSheetFragment = FilterTopicsBottomSheetFragment(
                model.getSharedPreferences().selectedTopicsIdsForUpcomingEvents,
                model::getPostTopics,
                { selectedTopicIds, topicFilterName ->
                    if (!selectedTopicIds.isNullOrEmpty() && !topicFilterName.isNullOrEmpty()) {
                        onTopicsSelected(selectedTopicIds, topicFilterName)
                    }
                }
        )

        // Observers use the fragment as lifecycle owner, matching the ViewModel scope, so updates
        // keep arriving while the fragment is at least started.
        viewModel.postsLiveData().observe(view.getFragment() as LifecycleOwner, Observer { posts ->
            closeWaitOverlay()
            // A missing adapter counts as zero items, so the first emission never triggers the
            // clear below unless it is empty.
            val postsAdapterSize = if (view.postsAdapter != null) view.postsAdapter!!.getItemCount() else 0
            // When the emitted list has the same size as what the adapter already shows, the list
            // is cleared first so showPosts starts from empty. With a different size, for example
            // 20 shown and 40 emitted after a page load, the existing items are left for showPosts
            // to handle.
            if (posts.size == postsAdapterSize) {
                view.clearList()
            }
            // The view model's ownProfile is passed along with the posts for rendering.
            view.showPosts(viewModel.ownProfile, posts)
        })

        this.viewModel.timelyContentLiveData().observe(view.getFragment() as LifecycleOwner, Observer { posts ->
            view.hideLoadingTimelyContent()
            // An empty result shows the dedicated empty state rather than an empty list.
            if (posts.isEmpty()) {
                view.showEmptyTimelyContentPosts()
            } else {
                view.showTimelyContentPosts(posts)
            }
        })
    }

    /**
     * On the first call, while needsRefresh is set, it builds the view pieces and loads both lists
     * from scratch. On later calls it only asks the view model to re-pull from its repository,
     * which keeps the pages already loaded.
     */
    fun initialize(isHomeSegment: Boolean) {
        // A true flag maps to USER_GENERATED_CONTENT (0) and false maps to AUTO_GENERATED_CONTENT
        // (1).
        viewModel.setUserGenerated(if (isHomeSegment) HomeFeedConstants.USER_GENERATED_CONTENT else HomeFeedConstants.AUTO_GENERATED_CONTENT)

        if (getNeedsRefresh()) {
            model.updateMyRafts()
            view.initRefreshLayout()
            view.initTimelyContentAdapter()
            view.setFilterByButton(viewModel.filterBy)
            reloadTimelyContent()
            reloadPosts()

            // Cleared only after both reloads are started, so later initialize calls take the
            // lighter else branch.
            setNeedsRefresh(false)
        } else {
            viewModel.updateFromRepository()
        }
    }

    fun filter(topicsIds: List<String>?, topicFilterName: String?) {
        // Null becomes an empty list, so topicsIds is never null.
        viewModel.topicsIds = topicsIds ?: emptyList()
        view.setTopicsFilterLabel(topicFilterName)

        reloadPosts()
    }

    /**
     * The event may be null; onCreateContextualPostSuccess calls this directly with null to force
     * a full refresh.
     */
    @Subscribe
    fun onRefreshHomePost(event: RefreshHomePostsEvent?) {
        reloadTimelyContent()
        reloadPosts()
    }

    @Subscribe
    fun onClearContentFilter(event: ClearPostsFeedContentFilterEvent) {
        reloadPosts()
    }

    // Posts
    private fun reloadPosts() {
        // The view goes to its loading state and is emptied before the fetch. Results then arrive
        // through the posts observer, which also closes any wait overlay.
        view.hideNoResultsView()
        view.setLoadingView()
        view.clearList()
        view.setColorTheme()

        // Pagination is reset before getPosts so the fetch starts from the first page; getPosts
        // alone is the same call that onLoadMorePosts uses to fetch further pages.
        viewModel.resetPagination()
        viewModel.getPosts()
    }

    // Timely content
    private fun reloadTimelyContent() {
        // The loading indicator is hidden by the timely content observer when the result arrives.
        view.showLoadingTimelyContent()
        viewModel.getTimelyContent()
    }

    @Subscribe
    fun onLoadMorePosts(event: LoadMoreHomePostsEvent?) {
        // No pagination reset, so this continues from the last loaded page.
        viewModel.getPosts()
    }

    @Subscribe
    fun onToggleHotFilter(event: ToggleYoursPostsFeedHotEvent) {
        // A hot event maps to "TRENDING" and anything else to "RECENT". The preference is saved
        // before reloadPosts runs.
        val sortType = if (event.hot) "TRENDING" else "RECENT"
        callbackContentListSorted.invoke(sortType)
        model.getSharedPreferences().setHomePostsFeedHotSort(event.hot)

        reloadPosts()
    }

    fun stopVideos() {
        view.stopVideos()
    }

    fun resumeVideo() {
        view.resumeVideo()
    }

    @Subscribe
    fun onSendCommentSuccessEvent(event: SendCommentSuccessEvent) {
        // Updates the comments of the affected post in place rather than reloading the feed.
        view.updateCommentsInPost(event.postReply)
    }

    @Subscribe
    fun onPostChanged(event: PostChangedEvent) {
        // Closes any overlay left open by an earlier action before updating the single post.
        closeWaitOverlay()
        view.updatePost(event.post)
    }

    fun checkForUpdatedPosts() {
        // This is the same lighter refresh that initialize uses after the first load.
        viewModel.updateFromRepository()
    }

    fun updatePost(post: Post?) {
        view.updatePost(post)
    }

    fun removePost(post: Post?) {
        view.removePost(post)
    }

    @Subscribe
    fun onRefreshVotedPoll(event: RefreshHomePollPostEvent) {
        view.refreshPoll(event.poll)
    }

    @Subscribe
    fun onRetrieveTooltipsSuccess(event: RetrieveTooltipsSuccessEvent) {
        // The tooltip is shown together with whether the model reports rafts the user is not a
        // member of.
        view.updateTooltip(event.tooltip, model.hasNonMemberRafts())
    }

    // Contextual
    @Subscribe
    fun onCreateContextualPost(event: CreateContextualYoursPostEvent) {
        // The overlay stays up until SendPostYoursSuccessEvent or SendPostFailedEvent arrives; the
        // keyboard is hidden before the model sends the text.
        showWaitOverlay()
        ViewUtils.hideKeyboard(view.getActivity())
        model.createPost(event.text)
    }

    @Subscribe
    fun onCreateContextualPostFailed(event: SendPostFailedEvent?) {
        closeWaitOverlay()
    }

    @Subscribe
    fun onCreateContextualPostSuccess(event: SendPostYoursSuccessEvent) {
        // The track combines the active community's demographic and name, the default raft's name
        // and pk, and the new post's pk and text.
        val track = Track.createPostCreatedTrack(
                "Post Created Context",
                model.getOwnProfile().activeCommunity.demographic.name,
                model.getOwnProfile().activeCommunity.name,
                model.defaultRaftName,
                model.getDefaultRaft().pk.toString(),
                event.post.pk,
                event.post.text,
                model.getOwnProfile().analyticsId
        )

        Analytics.with(view.getActivity()).track(track)

        // With filters active, the new post may not match the current feed, so a dialog asks
        // first. OK resets the model's filters and reloads; keep browsing does a full refresh of
        // timely content and posts. In both branches the overlay is closed by the posts observer
        // once the reload returns.
        if (model.hasFilters()) {
            with (view.getActivity()) {
                ViewUtils.makeAlertDialog(this,
                        getString(R.string.success_title),
                        getString(R.string.want_to_view_the_post_now),
                        R.string.ok,
                        { _, _ ->
                            model.resetFilters()
                            reloadPosts()
                        },
                        R.string.keep_browsing,
                        { dialogInterface, _ ->
                            onRefreshHomePost(null)
                            dialogInterface.cancel()
                        },
                        false
                ).show()
            }
        } else {
            // Without filters the post is inserted directly, with no reload.
            closeWaitOverlay()
            view.addPost(event.post)
        }
    }

    @Subscribe
    fun onTakePhoto(event: TakeYoursPhotoEvent) {
        // The text is stored in the model because the camera result comes back later, when
        // onPictureTaken reads it.
        model.setContextualCreateText(event.text)

        val activity = view.getActivity()
        // CAMERA_REQUEST_CODE is passed to the camera permission check. The camera opens only if
        // permission is already granted.
        if (activity.isCameraPermissionsGranted(MainActivity.CAMERA_REQUEST_CODE)) {
            openCamera()
        }
    }

    fun openCamera() {
        try {
            // If the file cannot be created, the IOException is only printed and no camera is
            // opened. The path is stored in the model before launch so onPictureTaken can find the
            // capture.
            val photoFile = ImagePicker.createImageFile(view.getActivity())
            model.setCurrentPhotoPath(photoFile.absolutePath)

            val intent = ImagePicker.createTakePhotoOrVideoIntent(view.getActivity(), photoFile)
            // Camera capture and gallery pick (openGallery) both start with ADD_MEDIA_REQUEST_CODE.
            view.getActivity().startActivityForResult(intent, MainActivity.ADD_MEDIA_REQUEST_CODE)
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Runs after the camera returns and builds the composer intent from the stored text and photo
     * path, marked as "new_photo_post".
     */
    fun onPictureTaken() {
        val intention = Intent(view.getActivity(), PostComposerActivity::class.java)
        intention.putExtra("contextual_flag", true)
        intention.putExtra("contextual_type", "contextual_post")
        intention.putExtra("contextual_bookmark_filter", model.showBookmarked())
        intention.putExtra("raft", model.getDefaultRaft())
        intention.putExtra("new_post_type", "new_photo_post")
        intention.putExtra("post_text", model.getContextualCreateText())
        intention.putExtra("media_uri", Uri.parse(model.getCurrentPhotoPath()))

        // Every composer launch in this class uses POSTS_CONTEXTUAL_CREATE as its request code.
        view.getActivity().startActivityForResult(intention, MainActivity.POSTS_CONTEXTUAL_CREATE)
    }

    @Subscribe
    fun onSelectPhoto(event: SelectYoursPhotoEvent) {
        model.setContextualCreateText(event.text)

        val activity = view.getActivity()
        // As with the camera, the gallery opens only when the check reports permission already
        // granted.
        if (activity.isGalleryPermissionsGranted(4)) {
            openGallery()
        }
    }

    fun openGallery() {
        val intent = ImagePicker.createPickPhotoOrVideoIntent()
        view.getActivity().startActivityForResult(intent, MainActivity.ADD_MEDIA_REQUEST_CODE)
    }

    /**
     * Runs after a camera or gallery result; the uri is passed on as given, even when null.
     */
    fun onMediaSelected(uri: Uri?) {
        val intention = Intent(view.getActivity(), PostComposerActivity::class.java)
        intention.putExtra("contextual_flag", true)
        intention.putExtra("contextual_type", "contextual_post")
        intention.putExtra("contextual_bookmark_filter", model.showBookmarked())
        intention.putExtra("raft", model.getDefaultRaft())
        intention.putExtra("new_post_type", "new_media_post")
        intention.putExtra("post_text", model.getContextualCreateText())
        intention.putExtra("media_uri", uri)

        view.getActivity().startActivityForResult(intention, MainActivity.POSTS_CONTEXTUAL_CREATE)
    }

    @Subscribe
    fun onSelectGif(event: SelectYoursGifEvent) {
        // The text is stored first so the Giphy listener can read it once a GIF is chosen.
        model.setContextualCreateText(event.text)

        val activity = view.getActivity()
        if (activity.isGalleryPermissionsGranted(7)) {
            openGiphy()
        }
    }

    fun openGiphy() {
        giphyLibrary = GiphyLibrary()

        val giphyLibraryListener = object : GiphyLibrary.Listener {
            override fun onGiphySelected(url: String) {
                // TextUtils.isEmpty is true for both null and empty strings, so a cancelled or
                // blank selection launches nothing.
                if (!TextUtils.isEmpty(url)) {

                    val intention = Intent(view.getActivity(), PostComposerActivity::class.java)
                    intention.putExtra("contextual_flag", true)
                    intention.putExtra("contextual_type", "contextual_post")
                    intention.putExtra("contextual_bookmark_filter", model.showBookmarked())
                    intention.putExtra("raft", model.getDefaultRaft())
                    intention.putExtra("new_post_type", "new_media_post")
                    intention.putExtra("post_text", model.getContextualCreateText())
                    intention.putExtra("media_uri", Uri.parse(url))

                    view.getActivity().startActivityForResult(intention, MainActivity.POSTS_CONTEXTUAL_CREATE)
                }
            }

        }

        giphyLibrary!!.start(
                giphyLibraryListener,
                "GIPHY_API_KEY_PLACEHOLDER",
                view.getActivity().supportFragmentManager
        )
    }

    @Subscribe
    fun onCreateContextualPollClicked(event: CreateContextualPollYoursClickedEvent) {
        // Opens the poll composer instead of the post composer, and takes the text straight from
        // the event rather than from the model.
        val intention = Intent(view.getActivity(), PollComposerActivity::class.java)
        intention.putExtra("contextual_flag", true)
        intention.putExtra("contextual_type", "contextual_post")
        intention.putExtra("contextual_bookmark_filter", model.showBookmarked())
        intention.putExtra("raft", model.getDefaultRaft())
        intention.putExtra("new_post_type", "new_poll_post")
        intention.putExtra("post_text", event.text)

        view.getActivity().startActivityForResult(intention, MainActivity.POSTS_CONTEXTUAL_CREATE)
    }

    @Subscribe
    fun onContextualDotsClicked(event: ContextualDotsYoursClickedEvent) {
        // This is the only composer launch here that sets no "new_post_type" extra.
        val intention = Intent(view.getActivity(), PostComposerActivity::class.java)
        intention.putExtra("contextual_flag", true)
        intention.putExtra("contextual_type", "contextual_post")
        intention.putExtra("contextual_bookmark_filter", model.showBookmarked())
        intention.putExtra("raft", model.getDefaultRaft())
        intention.putExtra("post_text", event.text)

        view.getActivity().startActivityForResult(intention, MainActivity.POSTS_CONTEXTUAL_CREATE)
    }

    // Clear all filters
    fun clearFilters() {
        // It clears filters and reloads posts only; refreshPostsFeed below also reloads timely
        // content.
        viewModel.clearAllFilters()
        reloadPosts()
    }

    fun refreshPostsFeed() {
        viewModel.clearAllFilters()
        reloadTimelyContent()
        reloadPosts()
    }

    fun navigateToEventsFeed(resetFilters: Boolean) {
        // Posts NavigateToEventsFeedEvent on the main thread after 200 ms instead of at once.
        Handler(Looper.getMainLooper()).postDelayed({
            bus.post(NavigateToEventsFeedEvent())
        }, 200)
    }

    /**
     * This is reached only from the topics sheet callback, with non-empty ids and a label. It
     * tracks the choice first, then stores the ids in the view model, updates the label and
     * reloads.
     */
    private fun onTopicsSelected(selectedTopicIds: List<String>, topicsFilterLabel: String) {
        val analyticsOwnerUserProfile = model.getOwnProfile()
        val analyticsCommunityName = analyticsOwnerUserProfile.activeCommunity.demographic.name
        val analyticsRaftName = analyticsOwnerUserProfile.activeCommunity.name
        val analyticsOwnerUserProfileId = analyticsOwnerUserProfile.analyticsId

        val postsPage = "Posts Feed"
        val postsListFilterType = "TOPIC"
        // This yields "POST"; Locale.ROOT keeps the result the same whatever the device locale.
        val postsListType = "Post".uppercase(Locale.ROOT)

        // Track the filter selection
        val contentListFilterTrack = Track.createContentListFilterTrack(
                analyticsCommunityName,
                analyticsRaftName,
                analyticsOwnerUserProfileId,
                postsPage,
                postsListFilterType,
                postsListType,
                topicsFilterLabel,
                null
        )

        Analytics.with(view.getActivity()).track(contentListFilterTrack)

        viewModel.topicsIds = selectedTopicIds
        view.setTopicsFilterLabel(topicsFilterLabel)

        reloadPosts()
    }

    @Subscribe
    fun onTopicsCleared(event: ClearPostsFeedTopicFilterEvent) {
        viewModel.removeTopics()

        reloadPosts()
    }

    @Subscribe
    fun onLocationCleared(event: ClearPostsFeedLocationFilterEvent?) {
        // When the fragment is not visible, the event is ignored and the location filter stays
        // unchanged.
        if (!view.getFragment().isVisible()) {
            return
        }

        viewModel.clearLocationFilter()
        view.setLocationFilterLabel(null)

        reloadPosts()
    }

    @Subscribe
    fun onLocationSelected(event: RaftLocationSelectedEvent) {
        val analyticsOwnerUserProfile = model.getOwnProfile()
        val analyticsCommunityName = analyticsOwnerUserProfile.activeCommunity.demographic.name
        val analyticsRaftName = analyticsOwnerUserProfile.activeCommunity.name
        val analyticsOwnerUserProfileId = analyticsOwnerUserProfile.analyticsId

        val postsPage = "Posts Feed"
        val postsListFilterType = "LOCATION"
        val postsListType = "Post".uppercase(Locale.ROOT)

        // Track the filter selection
        val contentListFilterTrack = Track.createContentListFilterTrack(
            analyticsCommunityName,
            analyticsRaftName,
            analyticsOwnerUserProfileId,
            postsPage,
            postsListFilterType,
            postsListType,
            null,
            event.name
        )

        Analytics.with(view.getActivity()).track(contentListFilterTrack)

        view.setLocationFilterLabel(event.name)
        model.getSharedPreferences().setHomePostsFeedLocation(event.communityLocation.location)
        model.getSharedPreferences().setHomePostsFeedLocationText(event.name)

        reloadPosts()
    }

    @Subscribe
    fun onPollOptionClicked(event: PollOptionClickedEvent) {
        // The overlay stays up until PollVoteFailedEvent or PollDetailFetchedEvent arrives. The
        // poll pk is stored before voting so the result can be matched to the poll.
        showWaitOverlay()

        callbackPollVoted.invoke(event)
        model.setVotedPollPk(event.pollPk)
        model.votePollOption(event.option, event.raft)
    }

    @Subscribe
    fun onPollVoteFailed(event: PollVoteFailedEvent?) {
        closeWaitOverlay()
    }

    @Subscribe
    fun onPollDetailFetched(event: PollDetailFetchedEvent) {
        // It reuses the refresh handler by wrapping the fetched poll in a
        // RefreshHomePollPostEvent.
        onRefreshVotedPoll(RefreshHomePollPostEvent(event.poll))
        closeWaitOverlay()
    }

    @Subscribe
    fun onRemoveMyVoteClicked(event: PollRemoveVoteClickedEvent) {
        showWaitOverlay()

        // As with voting, the pk is stored first and the overlay waits for a failure or a
        // fetched-detail event.
        model.setVotedPollPk(event.pollPk)
        model.removeMyVote(event.myVote)
    }

    @Subscribe
    fun showTopicsFilter(event: PostsFeedTopicFilterEvent?) {
        // The sheet is shown at once with an overlay. Topic pagination restarts and the fetch
        // result arrives through onGetTopicsSuccess or onGetTopicsFailed.
        showWaitOverlay()
        showTopicsFilterDialog()

        model.resetTopicsPagination()
        model.getPostTopics()
    }

    @Subscribe
    fun showContentFilter(event: PostsFeedContentFilterEvent) {
        view.showFilterContentDialog { newType ->
            if (newType != PostsTypeFilterBottomSheetFragment.PostType.ALL.id) {
                val contentName = when (newType) {
                    PostsTypeFilterBottomSheetFragment.PostType.LISTS.id -> "LISTS"
                    PostsTypeFilterBottomSheetFragment.PostType.POLLS.id -> "POLLS"
                    else -> "POSTS"
                }
                callbackContentFiltered.invoke("POST_TYPE", null, contentName)
            }
            view.setContentFilterLabel(newType)
            reloadPosts()
        }
    }

    private fun showTopicsFilterDialog() {
        // It is shown on the fragment's parent fragment manager, while the locations sheet uses
        // the activity's manager.
        topicsFilterBottomSheetFragment.show(
                view.getFragment().parentFragmentManager,
                topicsFilterBottomSheetFragment.tag
        )
    }

    @Subscribe
    fun onGetTopicsFailed(event: GetTopicFailedEvent?) {
        closeWaitOverlay()
        view.getActivity().let {
            ViewUtils.showErrorDialog(
                    it,
                    it.getString(R.string.oops_default_message)
            )
        }
    }

    @Subscribe
    fun onGetTopicsSuccess(event: GetTopicsForPostsFeedEvent) {
        closeWaitOverlay()
        // New topics are added to the already-built sheet, so earlier pages stay.
        topicsFilterBottomSheetFragment.addTopics(event.topics)
    }

    // Suggested Locations
    @Subscribe
    fun onSuggestedLocationsReceived(event: PostsSuggestedLocationsReceivedEvent) {
        // A sheet that is still added just has its list replaced. Otherwise a new sheet is built
        // with these locations and shown.
        locationsBottomSheetFragment?.let {
            if (it.isAdded) {
                it.setLocations(event.locations)
                return
            }
        }

        locationsBottomSheetFragment = LocationBottomSheetFragment(event.locations, null)
        locationsBottomSheetFragment?.let {
            it.show(view.getActivity().supportFragmentManager, it.tag)
        }
    }

    @Subscribe
    fun onSuggestedLocationsPageReceived(event: PostsSuggestedLocationsPageReceivedEvent) {
        // Further pages are ignored when no sheet has been created yet.
        locationsBottomSheetFragment?.addLocations(event.locations)
    }
    // End Suggested Locations

    fun onPostUpdated(post: Post) {
        view.updatePost(post)
    }

    @Subscribe
    fun refreshJoinedContent(event: RefreshJoinedContentEvent) {
        reloadPosts()
    }

    // Handle locations bottom sheet
    @Subscribe
    fun onLocationFilter(event: PostsFeedLocationFilterEvent?) {
        // It acts only when the current navigation destination's label equals the home fragment
        // string. Suggestions restart from the first page, and results come back through
        // onSuggestedLocationsReceived.
        val currentFragmentLabel = view.getFragment().findNavController().currentDestination?.label
        if (currentFragmentLabel != null && currentFragmentLabel == view.getActivity().getString(R.string.home_fragment)) {
            model.resetLocationsPagination()
            model.getSuggestedLocations()
        } else {
            return
        }
    }

    @Subscribe
    fun onGetCurrentPlace(event: MyCurrentLocationClickedEvent?) {
        val currentFragmentLabel = view.getFragment().findNavController().currentDestination?.label
        if (currentFragmentLabel != null && currentFragmentLabel == view.getActivity().getString(R.string.home_fragment)) {
            // The place is requested only when location permission is already granted.
            if (view.getFragment().isLocationPermissionsGranted(213)) {
                model.getCurrentPlace(view.getActivity())
            }
        }
    }

    @Subscribe
    fun onCurrentPlacesResult(event: CurrentPlacesResultEvent) {
        locationsBottomSheetFragment?.let {
            // Nearby places are ignored when no locations sheet exists.
            it.setNearbyPlaces(event.places)
        }
    }

    @Subscribe
    fun onSearchPlaces(event: SearchPlacesEvent) {
        val currentFragmentLabel = view.getFragment().findNavController().currentDestination?.label
        // Like the other location handlers, it only searches while home is the current navigation
        // destination.
        if (currentFragmentLabel != null && currentFragmentLabel == view.getActivity().getString(R.string.home_fragment)) {
            model.findPlaces(view.getActivity(), event.query)
        } else {
            return
        }
    }

    @Subscribe
    fun onAutocompletePredictionsResult(event: PredictionsResultEvent) {
        val currentFragmentLabel = view.getFragment().findNavController().currentDestination?.label
        if (currentFragmentLabel != null && currentFragmentLabel == view.getActivity().getString(R.string.home_fragment)) {
            // Predictions are delivered only while home is current and a locations sheet exists.
            locationsBottomSheetFragment?.let {
                it.setPlacesResult(event.predictions)
            }
        }
    }
    // locations bottom sheet end

    @Subscribe
    fun onFilterByClicked(event: FilterByClickedEvent) {
        // The dialog starts from the stored choice. The new value is saved before reloadPosts,
        // then the button is updated and the choice reported: MY_RAFTS as "MY_RAFTS", MY_COMMUNITY
        // as "COMMUNITY_RAFTS", and any other id as "BOOKMARKS".
        view.showFilterByDialog(model.getSharedPreferences().homePostsFilterBy) { newType ->
            model.getSharedPreferences().homePostsFilterBy = newType

            reloadPosts()

            view.setFilterByButton(newType)

            val contentFiltered = when (newType) {
                PostsFilterByBottomSheetFragment.PostsFilterType.MY_RAFTS.id -> "MY_RAFTS"
                PostsFilterByBottomSheetFragment.PostsFilterType.MY_COMMUNITY.id -> "COMMUNITY_RAFTS"
                else -> "BOOKMARKS"
            }
            callbackContentFiltered.invoke(contentFiltered, null, null)
        }

    }

    fun setShowPostReactionNudge(showPostReactionsNudge: Boolean) {
        view.setShowPostReactionNudge(showPostReactionsNudge)
    }

    @Subscribe
    fun onShowPostReactionNudge(event: ShowPostReactionNudgeEvent) {
        // Only the y position from the event is passed to the host callback.
        callbackShowPostReactionNudge.invoke(event.yPos)
    }

    fun getPostsAdapter(): PostsAdapter? {
        // Returns null until the view has created its adapter.
        return view.postsAdapter
    }

    /**
     * These values go to PostsViewModel.setUserGenerated, chosen in initialize by the home segment
     * flag.
     */
    object HomeFeedConstants {
        const val USER_GENERATED_CONTENT = 0
        const val AUTO_GENERATED_CONTENT = 1
    }
}
