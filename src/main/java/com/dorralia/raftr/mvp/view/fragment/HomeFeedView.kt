/*
 * Drives the home posts feed screen. It binds the feed layout, turns taps on the filter chips,
 * quick-create bar, tooltip and pull-to-refresh into events on the bus, and offers methods that a
 * presenter calls to show results. Posts arrive through showPosts. The first non-empty list builds
 * the PostsAdapter and its scroll listener, and later lists replace the adapter's contents until
 * clearList drops it. Filter choices are kept in RaftrData and mirrored into the
 * FeedFiltersAdapter chips, which init builds before anything else reads them. The timely-content
 * strip works only after initTimelyContentAdapter has run, and the reactions-nudge flag is held in
 * a field until a posts adapter exists.
 */
package com.dorralia.raftr.mvp.view.fragment

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.view.MotionEvent
import android.view.View

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView

import com.dorralia.raftr.R
import com.dorralia.raftr.adapters.ExploreMixedContentAdapter
import com.dorralia.raftr.adapters.PostsAdapter
import com.dorralia.raftr.adapters.filters.FeedFiltersAdapter
import com.dorralia.raftr.analytics.Analytics
import com.dorralia.raftr.analytics.Screen
import com.dorralia.raftr.api.entities.Poll
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.PostReply
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Tooltip
import com.dorralia.raftr.api.entities.WildcardEntity
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentView
import com.dorralia.raftr.databinding.FragmentFeedBinding
import com.dorralia.raftr.events.create.ContextualDotsYoursClickedEvent
import com.dorralia.raftr.events.create.CreateContextualPollYoursClickedEvent
import com.dorralia.raftr.events.create.SelectYoursGifEvent
import com.dorralia.raftr.events.create.SelectYoursPhotoEvent
import com.dorralia.raftr.events.create.TakeYoursPhotoEvent
import com.dorralia.raftr.events.home.DiscoverRaftsClickedEvent
import com.dorralia.raftr.events.home.FilterByClickedEvent
import com.dorralia.raftr.events.home.MarkTooltipViewedEvent
import com.dorralia.raftr.events.home.StartSectionDetailScreenEvent
import com.dorralia.raftr.events.post.CreateContextualYoursPostEvent
import com.dorralia.raftr.events.posts.ClearPostsFeedContentFilterEvent
import com.dorralia.raftr.events.posts.ClearPostsFeedTopicFilterEvent
import com.dorralia.raftr.events.posts.LoadMoreHomePostsEvent
import com.dorralia.raftr.events.posts.PostsFeedContentFilterEvent
import com.dorralia.raftr.events.posts.PostsFeedTopicFilterEvent
import com.dorralia.raftr.events.posts.RefreshHomePostsEvent
import com.dorralia.raftr.events.posts.ToggleYoursPostsFeedHotEvent
import com.dorralia.raftr.postsfeed.PostsFilterByBottomSheetFragment
import com.dorralia.raftr.postsfeed.PostsTypeFilterBottomSheetFragment
import com.dorralia.raftr.storage.RaftrData
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.CommentsItemDecorator

/**
 * callbackEmptyView runs each time an empty post list switches the screen to the no-results
 * layout, and callbackPostClicked is handed to every PostsAdapter built in setUpRecycler.
 */
class HomeFeedView(
    fragment: BaseFragment,
    val binding: FragmentFeedBinding,
    val raftrData: RaftrData,
    private val callbackEmptyView: (() -> Unit)? = null,
    val callbackNoResults: (() -> Unit)? = null,
    val callbackPostClicked: (Post) -> Unit,
) : BaseFragmentView(fragment, binding) {

    /**
     * Assigned once in init by initFilterAdapter. The filter label setters and chip callbacks
     * reach it through safe calls.
     */
    private var filterAdapter: FeedFiltersAdapter? = null
    /**
     * Stays null until showPosts gets its first non-empty list, and goes back to null through
     * clearList. A null value is what makes the next showPosts build a fresh adapter instead of
     * calling set.
     */
    var postsAdapter: PostsAdapter? = null
    /**
     * Holds the nudge flag given while no posts adapter exists, so setUpRecycler can pass it to
     * the adapter it creates.
     */
    private var showPostReactionsNudge: Boolean = false
    private var swiped = false
    private var timelyContentAdapter: ExploreMixedContentAdapter? = null

    init {
        val screen = Screen("Posts Feed")
        Analytics.with(activity).screen(screen)

        // With scaling off, the refresh spinner travels from the top edge down to the dimension
        // given by swipe_refresh_offset.
        binding.feedSwipeRefresh.setProgressViewOffset(
            false,
            0,
            activity!!.resources.getDimensionPixelSize(R.dimen.swipe_refresh_offset)
        )
        binding.filterButton.setOnClickListener {
            onFilterByClicked()
        }
        binding.emptyTimelyContentButton.setOnClickListener {
            onDiscoverRaftsClicked()
        }
        // The quick create: each choice takes the typed text to the presenter. Post goes straight
        // to the default raft; with none stored yet, it opens the composer (as More does), which
        // picks the raft and stores it as the default.
        val text = { binding.contextualCreateText.text.toString() }
        // text() is read when the button is clicked, not when init runs, so each event carries
        // what the user has typed by then.
        binding.contextualCreatePost.setOnClickListener {
            bus.post(if (raftrData.getDefaultRaft() == null) ContextualDotsYoursClickedEvent(text()) else CreateContextualYoursPostEvent(text()))
        }
        binding.contextualCreateCamera.setOnClickListener { bus.post(TakeYoursPhotoEvent(text())) }
        binding.contextualCreatePhoto.setOnClickListener { bus.post(SelectYoursPhotoEvent(text())) }
        binding.contextualCreateGif.setOnClickListener { bus.post(SelectYoursGifEvent(text())) }
        binding.contextualCreatePoll.setOnClickListener { bus.post(CreateContextualPollYoursClickedEvent(text())) }
        binding.contextualCreateMore.setOnClickListener { bus.post(ContextualDotsYoursClickedEvent(text())) }
        // The filter adapter must exist before setColorTheme, because setColorTheme only redraws
        // that adapter and does nothing while it is null.
        initFilterAdapter()
        setColorTheme()

        // An adapter built with no arguments fills the list until real posts arrive.
        // setLoadingView installs the same kind of adapter again.
        binding.feedRecycler.adapter = PostsAdapter()

        // Keep the parent from intercepting touches on the posts filter list
        binding.postsFiltersList.addOnItemTouchListener(object : RecyclerView.OnItemTouchListener {
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                // Asking on ACTION_DOWN stops the parent from taking the gesture before the chip
                // list can scroll. Returning false leaves all events with the list itself.
                if (e.action == MotionEvent.ACTION_DOWN) {
                    binding.postsFiltersList.parent?.requestDisallowInterceptTouchEvent(true)
                }
                return false
            }

            override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
            }

            override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
            }
        })
    }

    private fun onFilterByClicked() {
        bus.post(FilterByClickedEvent())
    }

    private fun onDiscoverRaftsClicked() {
        bus.post(DiscoverRaftsClickedEvent())
    }


    fun loadMoreItems() {
        bus.post(LoadMoreHomePostsEvent())
    }

    /**
     * Pull-to-refresh stays inert until this is called, since init does not register a listener.
     * The spinner is turned off again in showPosts when a non-empty list arrives.
     */
    fun initRefreshLayout() {
        binding.feedSwipeRefresh.setOnRefreshListener {
            swiped = true
            bus.post(RefreshHomePostsEvent())
        }
    }

    fun refreshPoll(poll: Poll) {
        postsAdapter?.refreshPoll(poll)
    }

    fun initTimelyContentAdapter() {
        // Both selection callbacks are empty, so tapping a raft or post in this strip does nothing
        // from here.
        timelyContentAdapter = ExploreMixedContentAdapter(
            context = activity,
            raftrData.getOwnProfile(),
            callbackRaftSelected = { },
            callbackPostSelected = { _, _, _ -> })
        timelyContentAdapter?.enabledShadows = true
        binding.timelyContentList.adapter = timelyContentAdapter
    }

    fun showEmptyTimelyContentPosts() {
        binding.timelyContentTitle.visibility = View.GONE
        binding.timelyContentList.visibility = View.GONE
        binding.emptyTimelyContentEvents.visibility = View.VISIBLE
    }

    /**
     * If initTimelyContentAdapter has not run yet, the views still switch but the update is lost
     * to the safe call.
     */
    fun showTimelyContentPosts(posts: List<Post>) {
        binding.timelyContentTitle.visibility = View.VISIBLE
        binding.timelyContentList.visibility = View.VISIBLE
        binding.emptyTimelyContentEvents.visibility = View.GONE
        // Each post is wrapped in a WildcardEntity tagged "post" so the mixed-content adapter can
        // show it. For example, three posts become three entities, in the same order.
        val timelyPostList: MutableList<WildcardEntity> = mutableListOf()
        for (post in posts) {
            val entity = WildcardEntity()
            entity.post = post
            entity.contentType = "post"
            timelyPostList.add(entity)
        }
        timelyContentAdapter?.updateList(timelyPostList)
    }

    fun showFilterByDialog(
        currentFilter: Int,
        callbackFilterBy: (Int) -> Unit
    ) {
        val dialog = PostsFilterByBottomSheetFragment.newInstance(
            currentFilter,
            callbackFilterBy
        )
        dialog.show(fragment.parentFragmentManager, dialog.tag)
    }

    fun showFilterContentDialog(
        callbackFilterBy: (Int) -> Unit
    ) {
        // The stored content filter is passed in so the sheet opens with the current choice
        // selected.
        val dialog = PostsTypeFilterBottomSheetFragment.newInstance(
            raftrData.getHomePostsFeedContentFilter(),
            callbackFilterBy
        )
        dialog.show(fragment.parentFragmentManager, dialog.tag)
    }

    fun setFilterByButton(filterId: Int) {
        // Only MY_COMMUNITY and BOOKMARKS get a label of their own and the rounded grey
        // background. Any other id brings back the generic "filter by" text with no background.
        when (filterId) {
            PostsFilterByBottomSheetFragment.PostsFilterType.MY_COMMUNITY.id -> {
                binding.filterButton.text = activity.getString(R.string.posts_in_my_community)
                binding.filterButton.background = ContextCompat.getDrawable(activity, R.drawable.rounded_light_grey_15_background)
            }
            PostsFilterByBottomSheetFragment.PostsFilterType.BOOKMARKS.id -> {
                binding.filterButton.text = activity.getString(R.string.bookmarked_posts)
                binding.filterButton.background = ContextCompat.getDrawable(activity, R.drawable.rounded_light_grey_15_background)
            }
            else -> {
                binding.filterButton.text = activity.getString(R.string.filter_by)
                binding.filterButton.background = null
            }
        }
    }

    /**
     * The four stored settings are read once here, so the chips match the persisted state when the
     * screen is created. Of the show flags, only the sort/content-type one is on.
     */
    private fun initFilterAdapter() {
        val topicName = raftrData.getHomePostsFeedTopicName()
        val isBookmarks = raftrData.getHomePostsFilterBy() == PostsFilterByBottomSheetFragment.PostsFilterType.BOOKMARKS.id
        val sortByHot = raftrData.getHomePostsFeedHotSort()
        val contentFilter = raftrData.getHomePostsFeedContentFilter()
        filterAdapter = FeedFiltersAdapter(
            showRaftrsFilter = false,
            showTopicsFilter = false,
            showLanguageFilter = false,
            showInviteButton = false,
            showSortContentType = true,
            callbackTopicSelected = {
                setTopicFilter(it)
            },
            callbackHotSelected = {
                setHotToggle(it)
            },
            callbackContentFilter = {
                setContentFilter(it)
            },
            topicName = topicName,
            yourPostsFeedHotSort = sortByHot,
            homePostsBookmarkFilter = isBookmarks,
            yourPostsFeedContentFilter = contentFilter
        )

        binding.postsFiltersList.adapter = filterAdapter
    }

    fun setColorTheme() {
        filterAdapter?.notifyDataSetChanged()
    }

    /**
     * An empty list hides the whole swipe-refresh container in favour of the no-results layout. A
     * non-empty list brings the container back, stops the spinner, and then either builds the
     * adapter or swaps in the new posts.
     */
    fun showPosts(profile: Profile, posts: List<Post>) {
        if (posts.isEmpty()) {
            showNoResultsView()
        } else {
            hideNoResultsView()
            binding.feedSwipeRefresh.isRefreshing = false
            if (postsAdapter == null)
                setUpRecycler(profile, posts)
            else
                postsAdapter?.set(posts)
        }
    }

    private fun showNoResultsView() {
        binding.feedSwipeRefresh.visibility = View.GONE
        binding.noResultsLayout.visibility = View.VISIBLE
        callbackEmptyView?.invoke()
    }

    fun hideNoResultsView() {
        binding.noResultsLayout.visibility = View.GONE
        binding.feedSwipeRefresh.visibility = View.VISIBLE
    }

    /**
     * Applies the buffered nudge flag, then resets the recycler's listeners and decorations so
     * that repeated setups after clearList don't stack them.
     */
    private fun setUpRecycler(profile: Profile, posts: List<Post>) {
        postsAdapter = PostsAdapter(
            activity,
            profile,
            posts,
            true,
            false,
            { post ->
                callbackPostClicked.invoke(post)
            }
        )
        postsAdapter?.showPostReactionsNudge = showPostReactionsNudge
        binding.feedRecycler.itemAnimator = DefaultItemAnimator()
        binding.feedRecycler.adapter = postsAdapter
        // Clearing the listeners first means only one FeedScrollListener, tied to the current
        // layout manager, stays attached.
        binding.feedRecycler.clearOnScrollListeners()
        val layoutManager: RecyclerView.LayoutManager? =
            binding.feedRecycler.layoutManager
        binding.feedRecycler.addOnScrollListener(
            FeedScrollListener(
                this,
                layoutManager
            )
        )
        // Removing index 0 until the count is zero strips every decoration, so exactly one divider
        // decorator stays after the add below.
        while (binding.feedRecycler.itemDecorationCount > 0) {
            binding.feedRecycler.removeItemDecorationAt(0)
        }
        binding.feedRecycler
            .addItemDecoration(
                CommentsItemDecorator(
                    ownerContext = activity,
                    dividerColor = ContextCompat.getColor(activity as Context, R.color.lighter_grey),
                    dividerThickness = 10F
                )
            )
    }

    fun stopVideos() {
        postsAdapter?.stopVideos()
    }

    fun resumeVideo() {
        postsAdapter?.resumeVideo()
    }

    /**
     * The recycler keeps showing the old adapter until the next showPosts installs a new one.
     * Paging scroll listeners are removed in the meantime.
     */
    fun clearList() {
        postsAdapter = null
        binding.feedRecycler.clearOnScrollListeners()
    }

    fun updateCommentsInPost(postReply: PostReply?) {
        // A null reply throws only while an adapter exists. When postsAdapter is null, the safe
        // call skips the argument, so postReply!! is never evaluated.
        postsAdapter?.updateCommentsInPost(postReply!!)
    }

    /**
     * A null post, or a missing adapter, makes this a no-op. The same holds for removePost.
     */
    fun updatePost(post: Post?) {
        post?.let {
            postsAdapter?.updatePost(it)
        }
    }

    fun removePost(post: Post?) {
        post?.let {
            postsAdapter?.removePost(it)
        }
    }

    /**
     * backgroundColor is expected as bare hex digits, because a "#" is added in front (for
     * example, "FF8800" becomes "#FF8800"). Color.parseColor throws IllegalArgumentException for
     * anything it cannot parse.
     */
    fun updateTooltip(tooltip: Tooltip, isSeeAllAvailable: Boolean) {
        binding.postFeedTooltip.root.visibility = View.VISIBLE
        // SRC_ATOP tints the drawn pixels of the container background and of the triangle, so both
        // take the tooltip colour while keeping their shapes.
        binding.postFeedTooltip.tooltipContainer.background.setColorFilter(
            Color.parseColor("#${tooltip.backgroundColor}"),
            PorterDuff.Mode.SRC_ATOP
        )
        binding.postFeedTooltip.tooltipTriangleLeft.setColorFilter(
            Color.parseColor("#${tooltip.backgroundColor}"),
            PorterDuff.Mode.SRC_ATOP
        )
        binding.postFeedTooltip.tooltipTitle.text = tooltip.title
        binding.postFeedTooltip.tooltipText.text = tooltip.text
        binding.postFeedTooltip.tooltipPositiveButton.text =
            activity!!.getString(R.string.got_it)
        binding.postFeedTooltip.tooltipPositiveButton.setOnClickListener {
            dismissTooltip(tooltip.pk)
        }
        // When see-all is available, the second button opens a rafts section from a fixed API
        // path. Otherwise the button is hidden.
        if (isSeeAllAvailable) {
            binding.postFeedTooltip.tooltipNegativeButton.text =
                activity!!.getString(R.string.join_more_rafts)
            binding.postFeedTooltip.tooltipNegativeButton.setOnClickListener {
                BusProvider.getInstance().post(
                    StartSectionDetailScreenEvent(
                        activity!!.getString(R.string.rafts),
                        "/api/raft/?status=0&exclude_member_rafts=1",
                        true
                    )
                )
            }
        } else {
            binding.postFeedTooltip.tooltipNegativeButton.visibility = View.GONE
        }
    }

    /**
     * Posts the viewed mark for this tooltip's key before hiding the tooltip. The key may be null,
     * and it is passed on as given.
     */
    private fun dismissTooltip(pk: Int?) {
        BusProvider.getInstance().post(MarkTooltipViewedEvent(pk))
        binding.postFeedTooltip.root.visibility = View.GONE
    }

    /**
     * Only the recycler's adapter is replaced here. The postsAdapter field keeps whatever it held
     * before.
     */
    fun setLoadingView() {
        binding.feedRecycler.adapter = PostsAdapter()
    }

    /**
     * The section title stays visible while the loading placeholder stands in for the list and for
     * the empty-state block.
     */
    fun showLoadingTimelyContent() {
        binding.emptyTimelyContentEvents.visibility = View.GONE
        binding.timelyContentTitle.visibility = View.VISIBLE
        binding.loadingTimelyContentView.root.visibility = View.VISIBLE
        binding.timelyContentList.visibility = View.GONE
    }

    fun hideLoadingTimelyContent() {
        binding.loadingTimelyContentView.root.visibility = View.GONE
        binding.timelyContentList.visibility = View.VISIBLE
    }

    fun addPost(post: Post) {
        // This is checked before inserting. If the list was already at the top, it scrolls to 0 so
        // the new post shows. If the user had scrolled down, their position is left alone.
        val canScrollUp = binding.feedRecycler.canScrollVertically(-1)
        post.recentlyAdded = true
        postsAdapter?.add(post, 0)
        postsAdapter?.notifyItemInserted(0)
        if (canScrollUp.not()) {
            binding.feedRecycler.scrollToPosition(0)
        }
    }

    fun setTopicsFilterLabel(
        filterName: String?,
    ) {
        // The topic name is saved first, so initFilterAdapter picks it up the next time the view
        // is built.
        raftrData.setHomePostsFeedTopicName(filterName)
        filterAdapter?.setTopicFilter(filterName)
    }

    /**
     * The chip passes in its current topic. A non-null topic means a filter is active, so a tap
     * clears it from storage, from the chip and through an event. A null topic means none is set,
     * so the tap asks for one to be chosen.
     */
    private fun setTopicFilter(topicName: String?) {
        // Remove topic from filter
        if (topicName != null) {
            raftrData.removeHomePostsTopics()
            filterAdapter?.setTopicFilter(null)
            bus.post(ClearPostsFeedTopicFilterEvent())
        } else {
            bus.post(PostsFeedTopicFilterEvent())
        }
    }

    fun setContentFilterLabel(
        filterId: Int,
    ) {
        // Like the topic label, the id is saved first and then shown on the chip.
        raftrData.setHomePostsFeedContentFilter(filterId)
        filterAdapter?.setContentFilter(filterId)
    }

    /**
     * The same pattern as the topic filter, with PostType.ALL standing for no filter. Any other id
     * is cleared back to ALL, while tapping on ALL asks for a type to be chosen.
     */
    private fun setContentFilter(contentFilter: Int) {
        // Remove content filter
        if (contentFilter != PostsTypeFilterBottomSheetFragment.PostType.ALL.id) {
            raftrData.removeHomePostsFeedContentFilter()
            filterAdapter?.setContentFilter(PostsTypeFilterBottomSheetFragment.PostType.ALL.id)
            bus.post(ClearPostsFeedContentFilterEvent())
        } else {
            bus.post(PostsFeedContentFilterEvent())
        }
    }

    fun setLocationFilterLabel(
        locationFilter: String?,
    ) {
        // Unlike the topic and content labels, the location is only shown on the chip and is not
        // saved to RaftrData.
        filterAdapter?.setLocationFilter(locationFilter)
    }

    private fun setHotToggle(hot: Boolean) {
        // The callback gets the current sort, and both the chip and the event receive its
        // opposite. For example, hot = true sets the chip to false and posts
        // ToggleYoursPostsFeedHotEvent(false).
        filterAdapter?.setHotFilter(!hot)
        bus.post(ToggleYoursPostsFeedHotEvent(!hot))
    }

    fun setShowPostReactionNudge(showPostReactionsNudge: Boolean) {
        // The field is written only while no adapter exists. An adapter rebuilt after clearList
        // therefore gets the value last stored while there was no adapter, not the value most
        // recently pushed to a live one.
        when {
            postsAdapter == null -> this.showPostReactionsNudge = showPostReactionsNudge
            postsAdapter != null -> {
                postsAdapter?.showPostReactionsNudge = showPostReactionsNudge
            }
        }
    }
}
