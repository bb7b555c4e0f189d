/*
 * Shows one raft's front page as a tabbed ViewPager2 whose pages are built from fragments the
 * presenter asks for through the FragmentCallbacks overrides. onCreateViewEvent inflates the
 * binding once, setPresenterInstance builds the presenter once, and onViewCreated reads and strips
 * one-shot arguments, starts the presenter and wires the adapter, tab mediator and tab listener.
 * The addPostsTab, addEventsTab, addChatTab and addChannelsTab overrides only store fragments and
 * flags, so they must run before setRaftSegmentsTabs, which appends the stored pages after the
 * home page and records each page's index. Otto bus handlers, live only between onStart and
 * onStop, use those indices to switch tabs or rebuild the pager when a tab is missing. The shared
 * view model holds the current raft, and the many navigate methods only build argument bundles for
 * navigation actions.
 */
package com.dorralia.raftr.fragments

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.squareup.otto.Subscribe
import com.dorralia.raftr.R
import com.dorralia.raftr.adapters.PagerFragmentsAdapter
import com.dorralia.raftr.analytics.Analytics
import com.dorralia.raftr.analytics.channels.TrackChannels
import com.dorralia.raftr.analytics.navigation.TrackNavigation
import com.dorralia.raftr.analytics.rafts.TrackRafts
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.chatRooms.ui.ChatRoomsFragment
import com.dorralia.raftr.databinding.FragmentRaftFrontPageBinding
import com.dorralia.raftr.events.CommentPostClicked
import com.dorralia.raftr.events.PostClicked
import com.dorralia.raftr.events.ProfileClicked
import com.dorralia.raftr.events.explore.InterestEventCardSuccessEvent
import com.dorralia.raftr.events.filtertopics.SaveFilteredTopicsEvent
import com.dorralia.raftr.events.home.StartCreateChannelEvent
import com.dorralia.raftr.events.posts.RefreshHomePostsEvent
import com.dorralia.raftr.mvp.model.fragment.RaftFrontPageModel
import com.dorralia.raftr.mvp.presenter.fragment.RaftFrontPagePresenter
import com.dorralia.raftr.mvp.view.fragment.RaftFrontPageView
import com.dorralia.raftr.raftfrontpage.RaftFrontPageViewModel
import com.dorralia.raftr.raftfrontpage.RaftState
import com.dorralia.raftr.rafthome.RaftHomeFragment
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.NotificationMatcher
import com.dorralia.raftr.utils.ThemeUtils
import com.dorralia.raftr.utils.ViewUtils
import kotlin.jvm.JvmStatic
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class RaftFrontPageFragment : BaseFragment(), RaftFrontPagePresenter.FragmentCallbacks {

    /**
     * Built once in setPresenterInstance; several lifecycle methods and callbacks dereference it
     * with !!, so it has to exist before onResume, onStop and tab selection run.
     */
    private var   presenter: RaftFrontPagePresenter? = null
    /**
     * Created once per fragment instance in onViewCreated; the rebuild path clears and refills it
     * rather than replacing it.
     */
    private var pagerFragmentsAdapter: PagerFragmentsAdapter? = null

    /**
     * Stored pages waiting to be added by setRaftSegmentsTabs; a null field means that tab is left
     * out.
     */
    private var home: Fragment? = null
    private var posts: RaftPostsFragment? = null
    private var events: RaftLevelEventsFragment? = null
    var raft: Raft? = null

    private var chat: Fragment? = null
    private var channels: Fragment? = null
    private var binding: FragmentRaftFrontPageBinding? = null
    /**
     * One-shot selection flags; setRaftSegmentsTabs applies each one to the pager and then resets
     * it to false.
     */
    private var selectPosts = false
    private var selectEvents = false
    private var selectChat = false
    /**
     * Adapter positions recorded when pages are appended; home always takes position 0, so the bus
     * handlers read a value above 0 as "this tab exists".
     */
    private var eventsIndex = 0
    private var postsIndex = 0
    private var membersIndex = 0
    private var chatIndex = 0
    private var channelsIndex = 0
    /**
     * Post passed in through the arguments; it is shown in the events feed the first time the
     * events tab is selected, then dropped.
     */
    private var linkedPost: Post? = null

    override val viewModel: RaftFrontPageViewModel by sharedViewModel()

    override fun onCreateViewEvent(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The binding is kept across view recreation, so the pager, adapter and tab listener set
        // up later stay attached to the same views.
        if (binding == null) {
            binding = FragmentRaftFrontPageBinding.inflate(inflater, container, false)
        }
        return binding!!.root
    }

    override fun setPresenterInstance(): BaseFragmentPresenter {
        if (presenter == null) {
            // The lambdas are passed by position: the first stores the raft and logs a claim, the
            // second logs the claimable page view, the third and fourth log a join request as
            // REQUESTED or REMOVED and refresh the chat tab, and the fifth updates the shared raft
            // and asks for the user's leader rooms.
            presenter = RaftFrontPagePresenter(
                RaftFrontPageModel(),
                RaftFrontPageView(this, binding!!),
                activityPresenter,
                { raft ->
                    this.raft = raft
                    viewModel.setCurrentRaft(raft)
                    trackOnRaftClaimed(raft)
                },
                {
                    trackUnclaimedRaftViewed()
                },
                {
                    trackRaftJoinRequestAction(it, "REQUESTED")
                    updateChatTab(it)
                },
                {
                    trackRaftJoinRequestAction(it, "REMOVED")
                    updateChatTab(it)
                },
                { raft ->
                    viewModel.setCurrentRaft(raft)
                    viewModel.getUserLeaderRoomsForRaft()
                }
            ).also {
                // Preferences are handed over after construction, before the presenter is returned
                // to the base class.
                it.setSharedPreferences(sharedPreferences)
            }
        }
        return presenter!!
    }

    private fun trackUnclaimedRaftViewed() {
        TrackNavigation.onPageViewed("Raft Claimable", profile)
    }

    /**
     * Only a JoinFragment chat page needs the changed raft; a GroupChatFragment or no chat page at
     * all is left as it is.
     */
    private fun updateChatTab(updatedRaft: Raft) {
        when (chat) {
            is JoinFragment -> (chat as JoinFragment).updateRaft(updatedRaft)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding?.let { binding ->
            val tabs = binding.tabLayout

            ThemeUtils.setTabLayoutColors(tabs, ColorHelper.getPrimaryColor())
            // The real header stays hidden and the loading header is shown until the presenter
            // fills in the raft.
            binding.fpHeaderContainer.root.visibility = View.GONE
            binding.loadingHeader.root.visibility = View.VISIBLE
            // Disabling state saving stops ViewPager2 from restoring pages that the adapter
            // rebuilds from scratch; one offscreen page keeps the adjacent tab alive.
            binding.viewPager.isSaveEnabled = false
            binding.viewPager.offscreenPageLimit = 1
        }
        showLoadingTabsView()

        // Each deep-link argument is removed right after it is read, so a later onViewCreated on
        // the same fragment instance (for example after returning from another screen) sees the
        // defaults and does not reselect tabs.
        val raftFeature = requireArguments().getInt("raft_feature", -1)
        requireArguments().remove("raft_feature")

        val openPosts = requireArguments().getBoolean(SHOW_POSTS, false)
        requireArguments().remove(SHOW_POSTS)

        val openEvents = requireArguments().getBoolean(SHOW_EVENTS, false)
        requireArguments().remove(SHOW_EVENTS)

        linkedPost = requireArguments().getSerializable("post") as Post?
        requireArguments().remove("post")

        val openChat = requireArguments().getBoolean(SHOW_CHAT, false)
        requireArguments().remove(SHOW_CHAT)
        // Chat selection is kept locally because the chat page is only added later, in
        // setRaftSegmentsTabs.
        selectChat = openChat

        // Unlike the flags above, the notification type is not removed and is passed again on
        // every view creation.
        val notificationType = requireArguments().getSerializable(NOTIFICATION_TYPE) as NotificationMatcher.Type?

        presenter?.initialize(
            requireArguments().getInt("raft_pk", 0), raftFeature, openPosts, openEvents, notificationType, openChat
        ) { raft ->
            viewModel.setCurrentRaft(raft)
            trackRaftViewed(raft)
        }

        // Runs only on the first view creation; because the binding is reused, the pager keeps
        // this adapter and mediator on later ones.
        if (pagerFragmentsAdapter == null) {
            pagerFragmentsAdapter = PagerFragmentsAdapter(this)
            binding?.let { binding ->
                binding.viewPager.adapter = pagerFragmentsAdapter
                TabLayoutMediator(
                    binding.tabLayout,
                    binding.viewPager
                ) { tab, position -> tab.text = pagerFragmentsAdapter?.getTitle(position) }.attach()
                binding.tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                    override fun onTabSelected(tab: TabLayout.Tab) {
                        // Position 0 is the home page, the only tab on which the presenter lets
                        // the header collapse.
                        presenter!!.handleCollapsing(tab.position == 0 /* home */)
                        trackTabViewed(tab.text)

                        ViewUtils.hideKeyboard(requireActivity())
                    }

                    override fun onTabReselected(tab: TabLayout.Tab) {}
                    override fun onTabUnselected(tab: TabLayout.Tab) {}
                })
            }
        }
        observeRaftFlow()
    }

    private fun trackTabViewed(tabName: CharSequence?) {
        // Matches the tab label against the localized tab titles; the home page's label is the
        // highlights string, so it falls through to "Raft Home", as does a null label.
        val pageName: String = when (tabName) {
            getString(R.string.chat) -> "Raft Chat"
            getString(R.string.events) -> "Raft Feed Events"
            getString(R.string.posts) -> "Raft Feed Posts"
            getString(R.string.channels) -> "Raft Channels"
            else -> "Raft Home"
        }
        TrackNavigation.onPageViewed(pageName, profile)
    }

    private fun observeRaftFlow() {
        // launchWhenStarted suspends collection while the view is below STARTED and cancels it
        // when the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            viewModel.raftFlow.collect { handleRaftState(it) }
        }
    }

    private fun handleRaftState(raftState: RaftState) {
        when (raftState) {
            is RaftState.OnHideKeyboard -> {
            }
            else -> {
            }
        }
    }

    /**
     * Must run after addEventsTab and addPostsTab, because the home page is told whether events
     * and posts tabs exist; nothing is added when the view model has no raft yet.
     */
    private fun addHomeFragment() {
        viewModel.getCurrentRaft()?.let {
            home = RaftHomeFragment.newInstance(it, events != null, posts != null)
            pagerFragmentsAdapter?.addFragment(home!!, getString(R.string.highlights))
        }
    }

    /**
     * Only RESULT_OK results are handled; other result codes are ignored, as are request codes not
     * listed below.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (presenter == null) {
                ViewUtils.showErrorDialog(requireContext(), getString(R.string.oops_default_message))
                return
            }
            when (requestCode) {
                // Request 402: without a post extra the presenter opens the raft posts, otherwise
                // the returned post is shown in the events feed.
                402 -> {
                    if (data != null) {
                        val post = data.getSerializableExtra("post")
                        if (post == null) {
                            presenter?.navigateToRaftPosts()
                        } else {
                            showRaftLevelEventsFeed(post as Post)
                        }
                    }
                }

                808 -> {
                    // Request 808: a missing URI goes to the presenter's picture-taken path, a
                    // non-empty URI goes to onMediaSelected, and an empty URI string does nothing.
                    val selectedMedia = data?.data
                    if (selectedMedia ==  null) {
                        presenter?.onPictureTaken()
                    } else if (!TextUtils.isEmpty(selectedMedia.toString())) {
                        presenter?.onMediaSelected(selectedMedia)
                    }
                }

                403 -> {
                    // Request 403 switches to the events tab, then posts a home refresh event 200
                    // ms later on the main looper, after the synchronous tab switch or rebuild has
                    // finished.
                    onShowEvents(null)
                    Handler(Looper.getMainLooper()).postDelayed({
                        BusProvider.getInstance().post(
                            RefreshHomePostsEvent()
                        )
                    }, 200)
                }
                // Request CLAIM_REQ asks the presenter to reserve a spot on the unclaimed raft.
                CLAIM_REQ -> presenter?.reserveUnclaimedRaftSpot()
            }
        }
    }

    fun openCamera() {
        presenter!!.openCamera()
    }

    fun openGallery() {
        presenter!!.openGallery()
    }

    fun openGiphy() {
        presenter!!.openGiphy()
    }

    override fun onResume() {
        presenter!!.resumeVideo()
        super.onResume()
    }

    override fun onStop() {
        presenter!!.pauseVideo()
        // Pairs with register in onStart, so the @Subscribe handlers below receive events only
        // while the fragment is started.
        BusProvider.unregister(this)
        super.onStop()
    }

    override fun addPostsTab(
        raft: Raft, url: String, enablePin: Boolean, selectTab: Boolean,
        enableBookmarked: Boolean
    ) {
        // Only stores the page and the selection flag; the tab appears when setRaftSegmentsTabs or
        // a rebuild runs next.
        selectPosts = selectTab
        posts =
            RaftPostsFragment.newInstance(raft, url, getString(R.string.posts), enablePin, enableBookmarked)
    }

    override fun addEventsTab(
        raft: Raft,
        enablePin: Boolean,
        selectTab: Boolean,
        enableInterested: Boolean
    ) {
        selectEvents = selectTab
        events = RaftLevelEventsFragment.newInstance(
            raft, enablePin, enableInterested
        )
    }

    override fun addChatTab(raft: Raft) {

        // Decision table: following with no default room, or any disabled default room, means no
        // chat tab; following with an enabled room gives a GroupChatFragment; not following with
        // no room or an enabled one gives a JoinFragment. Example: not following and room disabled
        // leads to null by the second clause.
        chat = if ((raft.isFollowing && raft.defaultChatRoom == null) ||
                    (raft.defaultChatRoom != null && raft.defaultChatRoom.disabled)) {

            null
        } else if (raft.isFollowing && raft.defaultChatRoom != null) {
            GroupChatFragment.newInstance(raft.defaultChatRoom)
        } else {
            JoinFragment.newInstance(raft)
        }
    }

    override fun addChannelsTab(raft: Raft) {
        // The lambda opens notification settings; joinRaftListener sends the join tap to the
        // presenter with a null argument.
        channels = ChatRoomsFragment.newInstance(raft, false) {
            navigateToNotificationSettings()
        }
        (channels as ChatRoomsFragment).joinRaftListener = {
            presenter?.onJoinRaftClicked(null)
        }
    }

    private fun navigateToNotificationSettings() {
        findNavController().navigate(R.id.action_raftFrontPageFragment_to_notificationsSettingsFragment)
    }

    override fun setRaftSegmentsTabs() {
        // Returns early when the adapter already has more than one page, so tabs are only appended
        // to an adapter holding at most the home page, as it does right after
        // reloadFragmentsTabLayout. For example, with clear plus home the count is 1 and the
        // method continues.
        if (pagerFragmentsAdapter?.itemCount!! > 1) return
        chat?.let {
            // Each index is the item count before its own add, so the order is chat, events,
            // posts, channels. Example: home, chat and posts with no events give chatIndex 1 and
            // postsIndex 2, while eventsIndex keeps its earlier value.
            chatIndex = pagerFragmentsAdapter?.itemCount ?: 0
            pagerFragmentsAdapter?.addFragment(chat!!, getString(R.string.chat))
        }
        events?.let {
            eventsIndex = pagerFragmentsAdapter?.itemCount ?: 0
            pagerFragmentsAdapter?.addFragment(events!!, getString(R.string.events))
        }
        posts?.let {
            postsIndex = pagerFragmentsAdapter?.itemCount ?: 0
            pagerFragmentsAdapter?.addFragment(posts!!, getString(R.string.posts))
        }

        channels?.let {
            channelsIndex = pagerFragmentsAdapter?.itemCount ?: 0
            pagerFragmentsAdapter?.addFragment(channels!!, getString(R.string.channels))
        }

        // Selections are applied in the order events, posts, chat, so if several flags are set the
        // chat tab ends up selected.
        if (selectEvents) {
            binding!!.viewPager.currentItem = eventsIndex
            linkedPost?.let {
                showRaftLevelEventsFeed(it)
                linkedPost = null
            }
            selectEvents = false
        }
        if (selectPosts) {
            binding!!.viewPager.currentItem = postsIndex
            selectPosts = false
        }
        if (selectChat) {
            binding!!.viewPager.currentItem = chatIndex
            selectChat = false
        }
        // The loading overlay is hidden only after every page has been added and the adapter
        // notified.
        pagerFragmentsAdapter?.notifyDataSetChanged()
        hideLoadingTabsView()
    }

    private fun hideLoadingTabsView() {
        binding?.loadingTabsView?.visibility = View.GONE
    }

    override fun refreshTabs() {
        reloadFragmentsTabLayout()
    }

    @Subscribe
    fun onShowPosts(event: ShowPostsTabEvent?) {
        binding?.let { binding ->
            if (postsIndex > 0) {
                binding.tabLayout.selectTab(binding.tabLayout.getTabAt(postsIndex))
                if (event != null && event.enableBookmarked) {
                    Handler(Looper.getMainLooper()).postDelayed({
                        posts?.showBookmarkedPosts()
                    }, 200)
                }
                raft?.let {
                    trackRaftViewed(it, "POSTS")
                }
            } else {
                val raft = (home as RaftHomeFragment?)?.currentRaft
                if (raft != null) {
                    addPostsTab(
                        raft,
                        presenter!!.getRaftsPostsUrl(raft.pk),
                        !((raft.myRank == Raft.UserRank.NONE) || raft.myRank == Raft.UserRank.MEMBER),
                        selectTab = true,
                        enableBookmarked = event != null && event.enableBookmarked
                    )
                }
                // The rebuild runs even when the home page has no raft; in that case no posts tab
                // is added.
                reloadFragmentsTabLayout()
            }
        }
    }

    /**
     * Full rebuild: show the loading overlay, empty the adapter, attach it to the pager again, add
     * home at position 0, then append the stored segment pages and apply pending selections.
     */
    private fun reloadFragmentsTabLayout() {
        showLoadingTabsView()
        pagerFragmentsAdapter?.clear()
        binding?.viewPager?.adapter = pagerFragmentsAdapter
        addHomeFragment()
        setRaftSegmentsTabs()
    }

    private fun showLoadingTabsView() {
        binding?.loadingTabsView?.visibility = View.VISIBLE
        binding?.loadingTabsView?.visibility = View.VISIBLE
    }

    @Subscribe
    fun onShowEvents(event: ShowEventsTabEvent?) {
        binding?.let { binding ->
            if (eventsIndex > 0) {
                binding.tabLayout.selectTab(binding.tabLayout.getTabAt(eventsIndex))
                if (event != null && event.enableInterested) {
                    Handler(Looper.getMainLooper()).postDelayed({
                        events?.filterByInterested()
                    }, 200)
                }
                raft?.let {
                    trackRaftViewed(it, "EVENTS")
                }
            } else {
                val raft = (home as RaftHomeFragment?)?.currentRaft
                if (raft != null) {
                    addEventsTab(
                        raft,
                        !((raft.myRank == Raft.UserRank.NONE) || raft.myRank == Raft.UserRank.MEMBER),
                        selectTab = true,
                        event != null && event.enableInterested
                    )
                }
                reloadFragmentsTabLayout()
            }
        }
    }

    @Subscribe
    fun onShowMembers(event: ShowMembersTabEvent) {
        binding?.let { binding ->
            binding.tabLayout.selectTab(binding.tabLayout.getTabAt(membersIndex))
            raft?.let {
                trackRaftViewed(it, "MEMBERS")
            }
        }
    }

    @Subscribe
    fun onTopicsSelected(event: SaveFilteredTopicsEvent) {
        // Sends the topic filter to whichever of the events or posts pages is currently selected;
        // with any other tab selected the event is ignored.
        if (binding?.tabLayout != null &&
            binding?.tabLayout?.selectedTabPosition == eventsIndex
        ) {
            events?.filterByTopic(event)
        } else if (binding?.tabLayout != null &&
            binding?.tabLayout?.selectedTabPosition == postsIndex
        ) {
            posts?.filterByTopic(event)
        }
    }

    @Subscribe
    fun onShowChannelsTabs(event: ShowChannelsTabEvent) {
        binding!!.viewPager.currentItem = channelsIndex
    }

    override fun onStart() {
        super.onStart()
        BusProvider.register(this)
    }

    fun setInterestImageResource(event: InterestEventCardSuccessEvent) {
        // An event already marked as the user's interest gets a cleared background and a visible
        // view; otherwise the solid interested icon is shown and the view hidden.
        if (event.post.interest.isMyInterest) {
            event.background.setImageDrawable(null)
            event.view.visibility = View.VISIBLE
        } else {
            event.background.setImageResource(R.drawable.ic_interested_solid)
            event.view.visibility = View.GONE
        }
    }

    fun navigateToChatRoomsFragment(raft: Raft?, fromExplore: Boolean) {
        findNavController().navigate(
            RaftFrontPageFragmentDirections.actionRaftFrontPageFragmentToChatRoomsFragment(
                raft,
                fromExplore
            )
        )
    }

    fun navigateToRaftInfoPageFragment(raft: Raft?) {
        findNavController().navigate(
            RaftFrontPageFragmentDirections.actionRaftFrontPageFragmentToRaftInfoPageFragment(
                raft
            )
        )
    }

    fun navigateToRaftMembersFragment(raft: Raft?, forOnline: Boolean) {
        val args = Bundle()
        args.putSerializable("raft", raft)
        args.putBoolean("online", forOnline)
        findNavController().navigate(R.id.action_raftFrontPageFragment_to_raftMembersFragment, args)
        // The members button is enabled again once navigation has been requested.
        binding?.raftMembersButton?.isEnabled = true
    }

    fun navigateToRaftSettings(raft: Raft) {
        val args = Bundle()
        args.putSerializable("raft", raft)
        findNavController().navigate(R.id.action_raftFrontPageFragment_to_raftSettingsFragment, args)
    }

    fun navigateToChannelMembersListFragment(raft: Raft) {
        val args = Bundle()
        args.putSerializable("raft", raft)
        args.putBoolean("from_navigation", true)
        findNavController().navigate(
            R.id.action_raftFrontPageFragment_to_channelMemberListFragment,
            args
        )
    }

    fun navigateToRaftJoinRequestFragment(raft: Raft, mode: Int) {
        val args = Bundle()
        args.putSerializable("raft", raft)
        args.putInt("mode", mode)
        findNavController().navigate(
            R.id.action_raftFrontPageFragment_to_raftJoinRequestsFragment,
            args
        )
    }

    fun navigateToCommentsFragment(event: CommentPostClicked) {
        val post = event.post
        // A post with neither an event nor a content list id opens the single post view by pk; any
        // other post opens the comments screen.
        if (post.event == null && post.contentlistId == null) {
            navigateToPostFragment(post.pk.toString())
        } else {
            findNavController().navigate(
                RaftFrontPageFragmentDirections.actionRaftFrontPageFragmentToCommentsFragment(
                    event.post, event.addComment
                )
            )
        }
    }

    fun navigateToPostFragment(event: PostClicked) {
        navigateToPostFragment(event.post.pk.toString())
    }

    fun navigateToPostFragment(postId: String) {
        val args = Bundle()
        args.putString("post_id", postId)
        findNavController().navigate(
            R.id.action_raftFrontPageFragment_to_isolatedViewFragment,
            args
        )
    }

    fun navigateToPostFragment(
        postId: String,
        showCheckIn: Boolean,
        autoCheckIn: Boolean,
        autoCheckOut: Boolean,
        fromNav: Boolean,
        taskId: String? = null,
        itemId: String? = null
    ) {
        val args = Bundle()
        args.putString("post_id", postId)
        args.putBoolean("show_check_in", showCheckIn)
        args.putBoolean("auto_check_in", autoCheckIn)
        args.putBoolean("auto_check_out", autoCheckOut)

        // itemId takes precedence over taskId, and to_list_item is true when either one is given.
        args.putString("item_id", itemId ?: taskId)
        args.putBoolean("to_list_item", taskId != null || itemId != null)
        findNavController().navigate(R.id.action_raftFrontPageFragment_to_isolatedViewFragment, args)
    }

    fun navigateToPostFragment(post: Post, addComment: Boolean) {
        val args = Bundle()
        args.putString("post_id", post.pk.toString())
        args.putBoolean("add_comment", addComment)
        findNavController().navigate(
            R.id.action_raftFrontPageFragment_to_isolatedViewFragment,
            args
        )
    }

    fun navigateToRoomInfo(room: Room) {
        val args = Bundle()
        args.putSerializable("room", room)
        findNavController().navigate(
            R.id.action_raftFrontPageFragment_to_raftChannelInfoFragment,
            args
        )
    }

    fun navigateToChatGroupFragment(roomPk: Int, roomName: String?, isRoom: Boolean) {
        val args = Bundle()
        args.putInt("room_pk", roomPk)
        args.putString("room_name", roomName)
        args.putBoolean("room", isRoom)
        findNavController().navigate(
            R.id.action_raftFrontPageFragment_to_raftChannelFragment,
            args
        )
    }

    fun navigateToRaftPostsFragment(
        raft: Raft?, showEvents: Boolean, sectionUrl: String?,
        sectionName: String?, fromNav: Boolean, enablePin: Boolean, exploreSection: Boolean
    ) {
        val args = Bundle()
        args.putSerializable("raft", raft)
        args.putBoolean("events", showEvents)
        args.putString("section_name", sectionName)
        args.putString("api_url", sectionUrl)
        args.putBoolean("from_navigation", fromNav)
        args.putBoolean("enable_pin", enablePin)
        args.putBoolean("is_section", exploreSection)
        findNavController().navigate(
            R.id.action_raftFrontPageFragment_to_raftPostsFragment,
            args
        )
    }

    fun navigateToGroupChatFragment(chatRoom: Room) {
        // A room that belongs to a raft opens the raft channel screen with the raft name; any
        // other room goes to group chat as a room with no media, message pk 0 and no permission
        // prompt.
        if (chatRoom.raft != null) {
            val args = Bundle()
            args.putInt("room_pk", chatRoom.pk.toInt())
            args.putString("room_name", chatRoom.name)
            args.putString("raft_name", chatRoom.raft.name)
            findNavController().navigate(
                R.id.action_raftFrontPageFragment_to_raftChannelFragment,
                args
            )
        } else {
            navigateToGroupChatFragment(chatRoom.pk.toInt(), chatRoom.name, true, null, 0, false)
        }
    }

    fun navigateToGroupChatFragment(
        chatId: Int,
        chatText: String?,
        isRoom: Boolean,
        mediaUri: Uri?,
        messagePk: Int?,
        showPermissions: Boolean
    ) {
        val args = Bundle()
        args.putInt("room_pk", chatId)
        args.putString("room_name", chatText)
        args.putBoolean("room", isRoom)
        args.putParcelable("media_uri", mediaUri)
        // message_pk is only put when given, so the destination can tell it apart from a missing
        // value.
        messagePk?.let {
            args.putInt("message_pk", it)
        }
        args.putBoolean("show_permission", showPermissions)
        findNavController().navigate(
            R.id.action_raftFrontPageFragment_to_groupChatFragment,
            args
        )
    }

    fun navigateToRaftComposerFragment() {
        findNavController().navigate(R.id.action_raftFrontPageFragment_to_raftComposerFragment)
    }

    fun navigateToCreateChannelFragment(event: StartCreateChannelEvent) {
        val args = Bundle()
        // A room in the event opens the composer for that room; otherwise it is opened for the
        // event's raft. from_navigation is true in both cases.
        if (event.room != null) {
            args.putSerializable("room", event.room)
            args.putBoolean("from_navigation", true)
        } else {
            args.putSerializable("raft", event.raft)
            args.putBoolean("from_navigation", true)
        }
        findNavController().navigate(
            R.id.action_raftFrontPageFragment_to_channelComposerFragment,
            args
        )
    }

    fun navigateToMessagesFragment(mediaUri: Uri?) {
        findNavController().navigate(
            RaftFrontPageFragmentDirections.actionRaftFrontPageFragmentToCreateMessageFragment(
                CreateMessageFragment.NewMessageType.ALL,
                mediaUri
            )
        )
    }

    fun navigateToProfileFragment(event: ProfileClicked) {
        val profilePk = event.pk.toInt()
        val ownProfilePk = sharedPreferences.ownProfile.pk
        // Opens the own profile only when the clicked pk equals the stored own pk; when the own pk
        // is null every click goes to the user profile path. Example: a click on pk 12 with own pk
        // 12 opens my profile.
        if (ownProfilePk == null || profilePk != ownProfilePk) {
            val args = Bundle()
            val profile = Profile(event.name, event.imageUrl, event.pk.toInt())
            // The user profile opens only for a positive pk, and the active community is added
            // when the own profile has one.
            if (profile.pk != null && profile.pk > 0) {
                args.putInt("user_pk", profile.pk)
                if (sharedPreferences.ownProfile.activeCommunity != null) {
                    args.putInt("home_community_pk", sharedPreferences.ownProfile.activeCommunity.pk)
                }
                findNavController().navigate(
                    R.id.action_raftFrontPageFragment_to_userProfileFragment,
                    args
                )
            }
        } else {
            val args = Bundle()
            findNavController().navigate(
                R.id.action_raftFrontPageFragment_to_myProfileFragment,
                args
            )
        }
    }

    private fun trackOnRaftClaimed(raft: Raft) {
        Analytics.with(requireContext()).track(TrackRafts.onRaftClaimed(profile, raft))
    }

    private fun trackRaftViewed(raft: Raft, raftPage: String? = null) {
        // requireContext would throw once the fragment is detached, and this can be reached from
        // presenter callbacks, so tracking stops there.
        if (!isAdded) return
        Analytics.with(requireContext())
            .track(TrackRafts.onRaftViewed(profile, raft, raftPage))
    }

    private fun trackRaftJoinRequestAction(raft: Raft, joinRequest: String) {
        Analytics.with(requireContext()).track(
            TrackRafts.onRaftJoinRequestAction(
                profile, raft,
                "EVENTS", joinRequest
            )
        )
    }

    fun showRaftLevelEventsFeed(event: Post) {
        // Switches to the events tab, adding it through a rebuild if needed, then shows the post
        // in that feed 200 ms later; by then the events page must exist because of the !!.
        onShowEvents(null)
        Handler(Looper.getMainLooper()).postDelayed({
            events!!.showRaftLevelEventsFeed(
                event
            )
        }, 200)
    }

    fun showRaftLevelPostsFeed(clearFilters: Boolean) {
        // The delayed clear or refresh is only scheduled when the posts tab already exists; it
        // runs 200 ms later, after onShowPosts has selected the tab.
        if (postsIndex > 0) {
            Handler(Looper.getMainLooper()).postDelayed({
                if (clearFilters) posts!!.clearFilters()
                else posts!!.refreshFeed()
            }, 200)
        }
        onShowPosts(null)
    }

    fun onPostUpdated(post: Post) {
        // Posts carrying an event go to the events page, all others to the posts page; the home
        // page reloads its posts either way.
        if (post.event != null) events?.onEventUpdated(post) else posts?.onPostUpdated(post)
        (home as RaftHomeFragment?)?.loadPosts()
    }

    companion object {
        const val NOTIFICATION_TYPE = "notification_type"
        const val SHOW_POSTS = "show_posts"
        const val SHOW_EVENTS = "show_events"
        const val SHOW_CHAT = "show_chat"
        /**
         * Request code compared in onActivityResult to start reserving a spot on an unclaimed
         * raft.
         */
        const val CLAIM_REQ = 646

        @JvmStatic
        fun newInstance(raftPk: Int?): RaftFrontPageFragment {
            val args = Bundle()
            args.putInt("raft_pk", raftPk!!)
            val fragment = RaftFrontPageFragment()
            fragment.arguments = args
            return fragment
        }

        @JvmStatic
        fun newInstance(
            raftPk: Int?, feature: Int, showPosts: Boolean, showEvents: Boolean,
            notificationType: NotificationMatcher.Type?
        ): RaftFrontPageFragment {
            val args = Bundle()
            args.putInt("raft_pk", raftPk!!)
            args.putInt("raft_feature", feature)
            args.putBoolean(SHOW_POSTS, showPosts)
            args.putBoolean(SHOW_EVENTS, showEvents)
            args.putSerializable(NOTIFICATION_TYPE, notificationType)
            val fragment = RaftFrontPageFragment()
            fragment.arguments = args
            return fragment
        }
    }
    /**
     * Opens another instance of this same screen; the linked post is only put in the bundle when
     * given, and it is read and removed again in that instance's onViewCreated.
     */
    fun navigateToRaftFrontPageFragment(
        raftPk: Int, showPosts: Boolean = false, showEvents: Boolean = false, linkedPost: Post? = null
    ) {
        val args = Bundle()
        args.putInt("raft_pk", raftPk)
        args.putBoolean(SHOW_POSTS, showPosts)
        args.putBoolean(SHOW_EVENTS, showEvents)
        linkedPost?.let {
            args.putSerializable("post", it)
        }
        findNavController().navigate(
            R.id.action_raftFrontPageFragment_to_raftFrontPageFragment,
            args
        )
    }
    fun navigateToSearchResultsFragment(mode: String) {
        val args = Bundle()
        args.putString("query", "")
        args.putString("mode", mode)
        findNavController().navigate(
            R.id.action_eventsFragment_to_searchResultsFragment,
            args
        )
    }

    fun onEventsMapClicked() {
        val args = Bundle()
        findNavController().navigate(
            R.id.action_raftFrontPageFragment_to_eventsMapFragment,
            args
        )
    }

    fun onJoinRaftSuccess() {
        presenter?.onJoinRaftSuccess()
    }

    fun navigateToChannelPollsFragment() {
        // Nothing happens when the current raft has no default chat room; otherwise the opening is
        // tracked before navigating to that room's polls.
        viewModel.getCurrentRaft()?.defaultChatRoom?.let {
            trackOnChatGroupArchiveOpened(it)

            val args = Bundle()
            args.putSerializable("room", it)
            findNavController().navigate(
                R.id.action_raftFrontPageFragment_to_chatRoomPollsFragment,
                args
            )
        }
    }

    private fun trackOnChatGroupArchiveOpened(room: Room) {
        Analytics.with(requireContext())
            .track(TrackChannels.onChatGroupArchiveOpened(profile, room))
    }
}
