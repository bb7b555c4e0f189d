/*
 * Drives the Home screen: the timely-content list, the embedded chat list, header actions, nudge
 * banners, tooltips and a guided tour, plus every navigation action that leaves Home. State comes
 * from the shared HomeViewModel in two ways: loading changes arrive as LiveData, and all other
 * results arrive as HomeState emissions that handleHomeState routes to one render method each.
 * Setup is ordered: onCreateView inflates the binding, onViewCreated builds the adapter and starts
 * the observers, and initialize (setupUi plus the fetches) runs only after a short delay. Nudges
 * come from MainActivity, and view or click reports go out on the event bus. The field step drives
 * the eight-step tour, with each step's continue callback advancing it.
 */
package com.dorralia.raftr.home.ui

import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.dorralia.raftr.R
import com.dorralia.raftr.adapters.ExploreMixedContentAdapter
import com.dorralia.raftr.analytics.Analytics
import com.dorralia.raftr.analytics.home.TrackHome
import com.dorralia.raftr.analytics.nudges.TrackNudge
import com.dorralia.raftr.analytics.onboarding.TrackOnboarding
import com.dorralia.raftr.api.entities.ExploreSection
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.api.entities.Tooltip
import com.dorralia.raftr.api.entities.WildcardEntity
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.base.LoadingState
import com.dorralia.raftr.common.extensions.openGooglePlayApp
import com.dorralia.raftr.contextualCreate.ContextualCreateAdapter
import com.dorralia.raftr.contextualCreate.ContextualCreateAdapter.ContextualCreateTypes
import com.dorralia.raftr.databinding.FragmentHomeBinding
import com.dorralia.raftr.events.CommentPostClicked
import com.dorralia.raftr.events.NotificationsScreenClicked
import com.dorralia.raftr.events.OnHelpButtonClicked
import com.dorralia.raftr.events.OnSearchBarClicked
import com.dorralia.raftr.events.ProfileClicked
import com.dorralia.raftr.events.explore.InterestEventCardSuccessEvent
import com.dorralia.raftr.events.home.MarkTooltipViewedEvent
import com.dorralia.raftr.events.home.OpenCommunitySwitcherEvent
import com.dorralia.raftr.explore.CommunitySwitcherNudgeClickEvent
import com.dorralia.raftr.explore.CommunitySwitcherNudgeViewedEvent
import com.dorralia.raftr.explore.HomeTourNudgeViewedEvent
import com.dorralia.raftr.explore.NotificationsNudgeClickEvent
import com.dorralia.raftr.explore.PendingDMInviteNudgeClickEvent
import com.dorralia.raftr.explore.PendingDMInviteNudgeViewedEvent
import com.dorralia.raftr.explore.shouldShowNotificationsNudge
import com.dorralia.raftr.fragments.CreateMessageFragment
import com.dorralia.raftr.main.ui.MainActivity
import com.dorralia.raftr.nudge.NudgeData
import com.dorralia.raftr.nudge.UserNudge
import com.dorralia.raftr.onboarding.hasHomeTourEnabled
import com.dorralia.raftr.onboarding.hometour.HomeTourBadgeBottomSheetFragment
import com.dorralia.raftr.userevent.model.UserEvent
import com.dorralia.raftr.userevent.model.UserEvents
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.ChatUtils
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.NotificationMatcher
import com.dorralia.raftr.utils.SearchType
import com.dorralia.raftr.utils.ThemeUtils
import com.dorralia.raftr.utils.ViewUtils
import com.dorralia.raftr.utils.getCircleShapeShowcaseView
import com.dorralia.raftr.utils.getOnItemTouchListener
import com.dorralia.raftr.utils.getRectangleShapeShowcaseView
import com.dorralia.raftr.views.HomeFilterByBottomSheetFragment
import com.dorralia.raftr.yourRafts.YourRaftsChatFragment
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class HomeFragment : BaseFragment() {
    /**
     * Assigned in onCreateView; every view access, including the delayed runnables, depends on
     * that having happened first.
     */
    private lateinit var binding: FragmentHomeBinding
    /**
     * Built inside onViewCreated only when profile is non-null; it is attached to the list the
     * first time a non-empty timely-content list arrives, not when it is created.
     */
    private lateinit var timeContentAdapter: ExploreMixedContentAdapter
    /**
     * Koin's sharedViewModel scopes this instance to the host activity, so filterBy and the state
     * stream survive this fragment's view and are shared with other fragments of the same
     * activity.
     */
    public override val viewModel: HomeViewModel by sharedViewModel()
    /**
     * One chat fragment per HomeFragment instance, created with an empty callback; setupUi places
     * it into chat_list_container, and setFilterLabel only forwards a filter once it is added.
     */
    private var chatFragment: YourRaftsChatFragment =
        YourRaftsChatFragment.newInstance { }

    /**
     * Sixteen positional callbacks; only the last, the global create, does something on Home.
     */
    private val contextualCreateAdapter = ContextualCreateAdapter(
        {},
        {},
        {},
        {},
        {},
        {},
        {},
        {},
        {},
        {},
        {},
        {},
        {},
        {},
        {},
        HomeCreateClickedAction
    )

    /**
     * One-based index of the current home tour step: startHomeTour resets it to 1, each continue
     * callback increments it, and any value of 9 or more means the tour is finished.
     */
    private var step = 1

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToRoot is false because the fragment manager adds the returned root to the
        // container itself.
        binding = FragmentHomeBinding.inflate(
            inflater,
            container,
            false,
        )
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        profile?.let {
            // The post-click lambda only records analytics, and the trailing lambda opens the
            // store app with the link, original link and title the adapter hands it.
            timeContentAdapter = ExploreMixedContentAdapter(
                requireContext(),
                it,
                null,
                { post -> trackOnHomeTimelyClicked(post) },
            ) { url: String, originalUrl: String, title: String ->
                this@HomeFragment.openGooglePlayApp(
                    url,
                    originalUrl,
                    title,
                )
            }
        }
        // This needs the adapter assigned in the block above; with no profile the lateinit is
        // still unset when this runs.
        timeContentAdapter.setEnabledShadows(true)
        // Both observers are tied to viewLifecycleOwner, so they stop when the view is destroyed
        // and start again for each new view.
        observeHomeState()
        observeLoadingState()

        // initialize runs SHOWCASE_DELAY (250 ms) after the view is created; the isAdded check
        // skips it if the fragment was detached during that window, because initialize uses
        // requireContext and the binding.
        Handler(Looper.getMainLooper()).postDelayed({
            if (isAdded) {
                initialize()
            }
        }, SHOWCASE_DELAY)

        // The placeholder stays visible until a timely content list arrives. Both branches of
        // handleTimelyContentReceived hide it.
        binding.loadingTimelyContentView.root.isVisible = true

        // Nudges are read from the hosting MainActivity; a null list takes the else branch of
        // setNudgeView and just restores the normal notifications icon.
        setNudgeView((activity as MainActivity).getNudges())
    }

    /**
     * Public so the host can call it again when nudges change; each call checks the list again,
     * but it only opens the community and DM banners and never closes them.
     */
    fun setNudgeView(nudges: List<UserNudge>?) {
        nudges?.let {
            setCommunitySwitcherNudge(nudges)
            setPendingDMInvitesNudge(nudges)
            if (shouldShowNotificationsNudge(nudges)) {
                TrackNudge.trackNotificationsNudgeViewed(nudges)
                showNotificationsNudge()
            } else {
                hideNotificationsNudge()
            }
            // The tour tooltip needs both the nudge flag and a preference that has not been set
            // yet; dismissing it writes that preference, so it does not appear again on later
            // visits.
            if (nudges.hasHomeTourEnabled() && !sharedPreferences.isHomeTourTooltipDismissed) {
                setUpHomeTourTooltip()
            }
        } ?: run {
            hideNotificationsNudge()
        }
    }

    private fun setUpHomeTourTooltip() {
        binding.homeTourTooltipContainer.isVisible = true
        binding.homeTourClose.setOnClickListener {
            dismissHomeTourTooltip()
        }
        // Starting the tour also dismisses the tooltip, so the preference is stored whichever
        // button the user taps.
        binding.homeTourTooltipDiscover.setOnClickListener {
            startHomeTour()
            dismissHomeTourTooltip()
        }
    }

    private fun dismissHomeTourTooltip() {
        binding.homeTourTooltipContainer.isVisible = false
        sharedPreferences.setHomeTourTooltipDismissed()
    }

    /**
     * Matches nudges by title against NudgeData.COMMUNITY_SWITCHER; without a display name in
     * extraInfo, the text falls back to the generic "a new community" string.
     */
    private fun setCommunitySwitcherNudge(nudges: List<UserNudge>) {
        nudges.forEach { nudge ->
            if (nudge.title == NudgeData.COMMUNITY_SWITCHER.title) {
                binding.communitySwitcherNudgeContainer.isVisible = true
                // The viewed event is posted each time a matching nudge is rendered, so every
                // setNudgeView call that includes this nudge reports it again.
                BusProvider.getInstance().post(CommunitySwitcherNudgeViewedEvent(nudge))
                binding.communitySwitcherNudge.let {
                    val communityName = nudge.extraInfo?.displayName
                        ?: getString(R.string.a_new_community)
                    it.message.text = getString(R.string.community_nudge_text, communityName)
                    it.actionButton.setOnClickListener {
                        dismissCommunitySwitcherNudge(nudge)
                    }
                }
                // This return leaves setCommunitySwitcherNudge itself, not just the forEach
                // lambda, so only the first matching nudge is shown and reported.
                return
            }
        }
    }

    /**
     * Same pattern as the community switcher: the first nudge titled PENDING_DM_INVITE is reported
     * and shown, and the return stops the search there.
     */
    private fun setPendingDMInvitesNudge(nudges: List<UserNudge>) {
        nudges.forEach { nudge ->
            if (nudge.title == NudgeData.PENDING_DM_INVITE.title) {
                BusProvider.getInstance().post(PendingDMInviteNudgeViewedEvent(nudge))
                binding.pendingDmInviteNudgeContainer.isVisible = true
                binding.pendingDmInviteNudge.let {
                    it.message.text = getString(R.string.pending_dm_nudge_text)
                    it.actionButton.setOnClickListener {
                        dismissPendingDMInviteNudge(nudge)
                    }
                }
                return
            }
        }
    }

    /**
     * Posts the click event and then hides the banner on this screen only; a later setNudgeView
     * that still contains the nudge shows it again.
     */
    private fun dismissCommunitySwitcherNudge(nudge: UserNudge) {
        BusProvider.getInstance().post(CommunitySwitcherNudgeClickEvent(nudge))
        binding.communitySwitcherNudgeContainer.isVisible = false
    }

    private fun dismissPendingDMInviteNudge(nudge: UserNudge) {
        BusProvider.getInstance().post(PendingDMInviteNudgeClickEvent(nudge))
        binding.pendingDmInviteNudgeContainer.isVisible = false
    }

    override fun onCreateViewEvent(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        TODO("Not yet implemented")
    }

    override fun setPresenterInstance(): BaseFragmentPresenter {
        TODO("Not yet implemented")
    }

    /**
     * Maps view-model loading onto MainActivity's shared overlay: Loading shows it, OnIdle hides
     * it, and any other state leaves it as it is.
     */
    private fun observeLoadingState() {
        viewModel.loadingState.observe(viewLifecycleOwner) { loadingState ->
            when (loadingState) {
                is LoadingState.Loading -> (requireActivity() as MainActivity).showBaseLoading()
                is LoadingState.OnIdle -> (requireActivity() as MainActivity).hideBaseLoading()
                else -> {
                    // Nothing to do here
                }
            }
        }
    }

    /**
     * launchWhenStarted pauses collection while the view lifecycle is below STARTED and resumes it
     * afterwards; collect never returns, so the coroutine lasts until the view lifecycle is
     * destroyed.
     */
    private fun observeHomeState() {
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            viewModel.statesAsFlow.collect { homeState ->
                handleHomeState(homeState)
            }
        }
    }

    /**
     * Called from the delayed post in onViewCreated and from refreshActiveCommunity; each fetch
     * reports back asynchronously as a HomeState emission and never as a return value.
     */
    private fun initialize() {
        setupUi()
        viewModel.fetchTimelyContent()
        viewModel.fetchTooltip(profile)
        viewModel.fetchPendingInvites()
    }

    /**
     * Public dispatcher: each HomeState subtype goes to exactly one handler, and subtypes not
     * listed here are ignored.
     */
    fun handleHomeState(homeState: HomeState) {
        when (homeState) {
            is HomeState.OnTimelyContentReceived -> handleTimelyContentReceived(homeState.content)
            is HomeState.OnTooltipReceived -> handleTooltipReceived(homeState.tooltip)
            is HomeState.OnDiscoverTooltipReceived -> handleDiscoverTooltipReceived(homeState.tooltip)
            is HomeState.OnJoinMoreRafts -> onJoinMoreRafts()
            is HomeState.NotificationsCountReceived -> updateNotificationsCounter(homeState.count)
            is HomeState.PendingInvitesReceived -> handlePendingInvitesResponse(homeState.hasPendingInvites)
            is HomeState.OnUserEventReceived -> onUserEventReceived(homeState.userEvent)
            else -> Unit
        }
    }

    private fun onJoinMoreRafts() {
        // With filterRafts true, search opens in raft mode, limited to rafts the user is not a
        // member of, within the active community.
        navigateToSearchResultsFragment(true)
        viewModel.onIdle()
    }

    /**
     * The adapter is attached only on the non-empty branch; later non-empty lists assign the same
     * adapter again and replace its contents through updateList.
     */
    private fun handleTimelyContentReceived(content: List<WildcardEntity>) {
        if (content.isEmpty()) {
            binding.loadingTimelyContentView.root.isVisible = false
            binding.emptyContainer.isVisible = true
            binding.timelyContentList.isVisible = false
        } else {
            binding.loadingTimelyContentView.root.isVisible = false
            binding.emptyContainer.isVisible = false
            binding.timelyContentList.adapter = timeContentAdapter
            binding.timelyContentList.isVisible = true
            timeContentAdapter.updateList(content)
        }
    }

    private fun handleTooltipReceived(tooltip: Tooltip) {
        val tooltipBinding = binding.homeTooltip
        tooltipBinding.root.isVisible = true
        // tooltip.backgroundColor must be hex digits without a leading '#', for example "FF8800"
        // becomes "#FF8800"; Color.parseColor throws IllegalArgumentException for text it cannot
        // parse, and SRC_ATOP tints only the drawable's opaque pixels.
        tooltipBinding.tooltipContainer.background.setColorFilter(
            Color.parseColor("#" + tooltip.backgroundColor), PorterDuff.Mode.SRC_ATOP
        )
        tooltipBinding.tooltipTriangleLeft.setColorFilter(
            Color.parseColor("#" + tooltip.backgroundColor), PorterDuff.Mode.SRC_ATOP
        )
        tooltipBinding.tooltipTitle.text = tooltip.title
        tooltipBinding.tooltipText.text = tooltip.text
        tooltipBinding.tooltipPositiveButton.text = getString(R.string.lets_go)
        tooltipBinding.tooltipPositiveButton.setOnClickListener {
            // Reports the tooltip's pk as viewed on the bus and then hides the tooltip locally;
            // nothing here fetches another one.
            BusProvider.getInstance().post(MarkTooltipViewedEvent(tooltip.pk))
            tooltipBinding.root.isVisible = false
        }
    }

    private fun handleDiscoverTooltipReceived(tooltip: Tooltip) {
        // All five nudge views use the theme background color for their text and image tint, so
        // they contrast with the container's own fill.
        binding.nudgeHome.isVisible = true
        ThemeUtils.setTextColor(binding.nudgeHomeTitle, ColorHelper.getBackgroundColor())
        ThemeUtils.setTextColor(binding.nudgeHomeMessage, ColorHelper.getBackgroundColor())
        ThemeUtils.setImageTintColor(binding.nudgeHomeImage, ColorHelper.getBackgroundColor())
        ThemeUtils.setTextColor(binding.nudgeHomeDiscover, ColorHelper.getBackgroundColor())
        ThemeUtils.setTextColor(binding.nudgeHomeNext, ColorHelper.getBackgroundColor())

        binding.nudgeHomeTitle.text = tooltip.title
        binding.nudgeHomeMessage.text = tooltip.text
        // The pk picks the icon and the search mode the Discover button opens; a pk matching none
        // of the DiscoverTooltips ids keeps whatever icon and click listener an earlier tooltip
        // set.
        when (tooltip.pk) {
            HomeViewModel.DiscoverTooltips.DISCOVER_RAFTS.id -> {
                binding.nudgeHomeImage.setImageResource(R.drawable.ic_discover_raft)
                binding.nudgeHomeDiscover.setOnClickListener {
                    navigateToSearchResultsFragment(SearchType.DISCOVER_RAFTS.toString())
                    viewModel.onIdle()
                }
            }
            HomeViewModel.DiscoverTooltips.DISCOVER_CHANNELS.id -> {
                binding.nudgeHomeImage.setImageResource(R.drawable.ic_raft_channel_solid)
                binding.nudgeHomeDiscover.setOnClickListener {
                    navigateToSearchResultsFragment(SearchType.RAFT_CHANNEL.toString())
                    viewModel.onIdle()
                }
            }
            HomeViewModel.DiscoverTooltips.DISCOVER_EVENTS.id -> {
                binding.nudgeHomeImage.setImageResource(R.drawable.ic_event_solid)
                binding.nudgeHomeDiscover.setOnClickListener {
                    navigateToSearchResultsFragment(SearchType.DISCOVER_EVENTS.toString())
                    viewModel.onIdle()
                }
            }
            HomeViewModel.DiscoverTooltips.DISCOVER_POLLS.id -> {
                binding.nudgeHomeImage.setImageResource(R.drawable.ic_poll_solid)
                binding.nudgeHomeDiscover.setOnClickListener {
                    navigateToSearchResultsFragment(SearchType.POLL.toString())
                    viewModel.onIdle()
                }
            }
            HomeViewModel.DiscoverTooltips.DISCOVER_PEOPLE.id -> {
                binding.nudgeHomeImage.setImageResource(R.drawable.ic_members_solid)
                binding.nudgeHomeDiscover.setOnClickListener {
                    navigateToSearchResultsFragment(SearchType.DISCOVER_PEOPLE.toString())
                    viewModel.onIdle()
                }
            }
        }
        binding.nudgeHomeNext.setOnClickListener {
            // Needs tooltip.pk to be non-null; the next tooltip arrives as another
            // OnDiscoverTooltipReceived state and is drawn over this one.
            viewModel.fetchNextTooltip(tooltip.pk!!)
        }
    }

    /**
     * The filter button only gets a listener once the pending-invites response arrives; each
     * response replaces it, and the captured flag decides whether the sheet offers pending
     * invites.
     */
    private fun handlePendingInvitesResponse(hasPendingInvites: Boolean) {
        binding.filterButton.setOnClickListener {
            val bottomSheetFragment =
                HomeFilterByBottomSheetFragment(
                    HomeFilterChosenAction(this),
                    viewModel.filterBy,
                    hasPendingInvites,
                )
            bottomSheetFragment.show(parentFragmentManager, bottomSheetFragment.tag)
        }
    }

    private fun setupUi() {
        // The contextual-create adapter is attached here but stays empty until the delayed call
        // below fills it.
        initContextualCreate()

        setupHeaderViews(binding)

        binding.welcomeTitle.text = getString(R.string.welcome_back_home, profile.firstName)

        // runOnCommit applies the saved filter only after the chat fragment is attached;
        // commitAllowingStateLoss lets this delayed setup commit even after state is saved, and in
        // that case the transaction is not restored.
        childFragmentManager.beginTransaction()
            .replace(R.id.chat_list_container, chatFragment)
            .runOnCommit { viewModel.filterBy?.let { chatFragment.setFilter(it) } }
            .commitAllowingStateLoss()

        // A second SHOWCASE_DELAY, so the create options appear about 500 ms after the view is
        // created.
        Handler(Looper.getMainLooper()).postDelayed({
            setUpContextualCreate(createContextualCreateOptionsList())
        }, SHOWCASE_DELAY)

        // filterBy lives in the activity-scoped view model, so a filter chosen before the view was
        // recreated is shown on the button again.
        if (viewModel.filterBy != null) {
            setFilterLabel(viewModel.filterBy!!)
        }

        // The nudge banners share a layout with a progress bar; on Home their button reads OK and
        // no progress is shown.
        binding.communitySwitcherNudge.actionButton.setText(R.string.ok)
        binding.communitySwitcherNudge.progressBar.isVisible = false

        binding.pendingDmInviteNudge.actionButton.setText(R.string.ok)
        binding.pendingDmInviteNudge.progressBar.isVisible = false
    }

    /**
     * ALL_CHAT_UPDATES restores the default label and clears the background, and every other known
     * filter gets the grey rounded pill; an unknown id leaves the label unchanged but is still
     * forwarded.
     */
    fun setFilterLabel(filterBy: Int) {
        when (filterBy) {
            HomeFilterByBottomSheetFragment.ChatFilterType.ALL_CHAT_UPDATES.id -> {
                binding.filterButton.background = null
                binding.filterButton.text = getString(R.string.filter_by)
            }
            HomeFilterByBottomSheetFragment.ChatFilterType.RAFT_CHANNELS.id -> {
                binding.filterButton.setBackgroundResource(R.drawable.rounded_light_grey_15_background)
                binding.filterButton.text = getString(R.string.raft_channels)
            }
            HomeFilterByBottomSheetFragment.ChatFilterType.DIRECT_MESSAGES.id -> {
                binding.filterButton.setBackgroundResource(R.drawable.rounded_light_grey_15_background)
                binding.filterButton.text = getString(R.string.direct_messages)
            }
            HomeFilterByBottomSheetFragment.ChatFilterType.GROUPS_MANAGED.id -> {
                binding.filterButton.setBackgroundResource(R.drawable.rounded_light_grey_15_background)
                binding.filterButton.text = getString(R.string.groups_i_manage)
            }
            HomeFilterByBottomSheetFragment.ChatFilterType.PENDING_INVITES.id -> {
                binding.filterButton.setBackgroundResource(R.drawable.rounded_light_grey_15_background)
                binding.filterButton.text = getString(R.string.pending_invites)
            }
        }
        // Before setupUi's transaction commits, the chat fragment is not added; in that case the
        // runOnCommit callback in setupUi applies the filter from viewModel.filterBy.
        if (chatFragment.isAdded) {
            chatFragment.setFilter(filterBy)
        }
    }

    private fun setupHeaderViews(binding: FragmentHomeBinding) {
        with(binding.header) {
            // The active community is preferred over the home community; if neither exists, the
            // header image keeps its layout default.
            val community = profile.activeCommunity ?: profile.homeCommunity
            community?.let {
                ViewUtils.loadOptimizedSizeImage(
                    activity,
                    it.logo?.url,
                    headerCommunityImage,
                )
            }
            // Header taps only post bus events; whatever listens to those events decides what
            // opens.
            headerCommunityImage.setOnClickListener {
                BusProvider.getInstance().post(OpenCommunitySwitcherEvent())
            }
            helpButton.setOnClickListener {
                BusProvider.getInstance().post(OnHelpButtonClicked())
            }
            headerSearchBar.setOnClickListener {
                BusProvider.getInstance().post(OnSearchBarClicked())
            }
            notificationsContainer.setOnClickListener {
                BusProvider.getInstance().post(NotificationsScreenClicked())
            }
            // The animation view is visible only while the notifications nudge is showing (see
            // showNotificationsNudge), so this is the nudge's click path.
            notificationsAnimationView.setOnClickListener {
                onNotificationsNudgeClicked()
            }
        }
    }

    /**
     * There is no early return here, so every nudge titled NOTIFICATIONS gets a click event, and
     * the header is switched back for each match.
     */
    private fun onNotificationsNudgeClicked() {
        (activity as MainActivity).getNudges()?.let { nudges ->
            nudges.forEach { nudge ->
                if (nudge.title == NudgeData.NOTIFICATIONS.title) {
                    bus.post(NotificationsNudgeClickEvent(nudge))
                    hideNotificationsNudge()
                }
            }
        }
    }

    /**
     * hideNotificationsNudge and showNotificationsNudge keep exactly one of the two header views
     * visible: the static notifications container or the animated nudge.
     */
    private fun hideNotificationsNudge() {
        with(binding.header) {
            notificationsAnimationView.isVisible = false
            notificationsContainer.isVisible = true
        }
    }

    private fun showNotificationsNudge() {
        with(binding.header) {
            notificationsAnimationView.isVisible = true
            notificationsContainer.isVisible = false
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so returning from another screen refreshes the badge; the result
        // comes back as NotificationsCountReceived.
        viewModel.fetchNotificationsCount()
    }

    private fun updateNotificationsCounter(count: Int) {
        // The badge only shows whether there are unread notifications: it is visible for any count
        // above 0 and hidden for 0 or less, and the number itself is not shown.
        binding.header.notificationsCount.isVisible = count > 0
    }

    /**
     * Returns a single GLOBAL_CREATE entry, the one option whose adapter callback acts on Home.
     */
    private fun createContextualCreateOptionsList(): List<ContextualCreateTypes> {
        val options = mutableListOf<ContextualCreateTypes>()
        options.add(ContextualCreateTypes.GLOBAL_CREATE)

        return options
    }

    /**
     * Reruns the whole of initialize immediately, without the initial delay, so setupUi replaces
     * the chat fragment and rebuilds the header for the new community.
     */
    fun refreshActiveCommunity() {
        initialize()
    }

    /***** Navigation *****/

    fun navigateToRaftFrontPageFragment(
        raftPk: Int,
        raftFeatureDefault: Int,
        showPosts: Boolean,
        showEvents: Boolean,
        notificationType: NotificationMatcher.Type = NotificationMatcher.Type.NULL,
    ) {
        // Bundle keys must match the argument names of the destination in the navigation graph;
        // notificationType defaults to NotificationMatcher.Type.NULL and is passed as a
        // Serializable.
        val bundle = Bundle().apply {
            putInt("raft_pk", raftPk)
            putInt("raft_feature", raftFeatureDefault)
            putBoolean("show_posts", showPosts)
            putBoolean("show_events", showEvents)
            putSerializable("notification_type", notificationType)
        }
        findNavController().navigate(R.id.action_homeFragment_to_raftFrontPageFragment, bundle)
    }

    fun navigateToGroupChatFragment(roomPk: Int, roomName: String, isFromDeeplink: Boolean = false) {
        val bundle = Bundle().apply {
            putInt("room_pk", roomPk)
            putString("room_name", roomName)
            putBoolean("isFromDeeplink", isFromDeeplink)
        }
        findNavController().navigate(R.id.action_homeFragment_to_groupChatFragment, bundle)
    }

    /**
     * roomName may be null; "room" and "show_permission" are passed through unchanged.
     */
    fun navigateToChatGroupFragment(roomPk: Int, roomName: String?, isRoom: Boolean, showPermission: Boolean) {
        val bundle = Bundle().apply {
            putInt("room_pk", roomPk)
            putString("room_name", roomName)
            putBoolean("room", isRoom)
            putBoolean("show_permission", showPermission)
        }
        findNavController().navigate(R.id.action_homeFragment_to_raftChannelFragment, bundle)
    }

    fun navigateToPostFragment(
        postId: String,
        showCheckIn: Boolean,
        autoCheckIn: Boolean,
        autoCheckOut: Boolean,
        fromNav: Boolean,
        taskId: String? = null,
        itemId: String? = null,
    ) {
        val bundle = Bundle().apply {
            putString("post_id", postId)
            putBoolean("show_check_in", showCheckIn)
            putBoolean("auto_check_in", autoCheckIn)
            putBoolean("auto_check_out", autoCheckOut)
            // itemId wins over taskId, and to_list_item is true when either is given; for example,
            // taskId "t1" with itemId null gives item_id "t1" and to_list_item true.
            putString("item_id", itemId ?: taskId)
            putBoolean("to_list_item", taskId != null || itemId != null)
        }
        findNavController().navigate(R.id.action_homeFragment_to_isolatedViewFragment, bundle)
    }

    fun navigateToMyProfileFragment() {
        val bundle = Bundle()
        findNavController().navigate(R.id.action_homeFragment_to_myProfileFragment, bundle)
    }

    fun navigateToChannelRequestsFragment(roomPk: String, mode: Int) {
        val bundle = Bundle().apply {
            putString("room_pk", roomPk)
            putInt("mode", mode)
        }
        findNavController().navigate(R.id.action_homeFragment_to_channelRequestsFragment, bundle)
    }

    fun navigateToNotificationsFragment() {
        findNavController().navigate(R.id.action_homeFragment_to_notificationsFragment)
    }

    fun navigateToProfileFragment(event: ProfileClicked) {
        // Your own profile is matched by comparing text, so event.pk "42" against an own pk of 42
        // opens My Profile; otherwise event.pk must parse as an Int, or toInt throws
        // NumberFormatException.
        val myProfilePk = sharedPreferences.ownProfile.pk
        if (event.pk == myProfilePk.toString()) {
            val bundle = Bundle()
            findNavController().navigate(R.id.action_homeFragment_to_myProfileFragment, bundle)
        } else {
            val bundle = Bundle().apply {
                putInt("user_pk", Profile(event.name, event.imageUrl, event.pk.toInt()).pk!!)
                // The community sent with another user's profile is the viewer's active community,
                // not the other user's home community.
                putInt("home_community_pk", sharedPreferences.ownProfile.activeCommunity.pk)
            }
            findNavController().navigate(R.id.action_homeFragment_to_userProfileFragment, bundle)
        }
    }

    fun navigateToProfileFragment(profile: Profile, activityCommunityPk: Int) {
        // The safe-args direction takes the profile pk as a string; a null pk becomes the text
        // "null".
        val direction =
            HomeFragmentDirections.actionHomeFragmentToUserProfileFragment(
                profile.pk.toString(),
                activityCommunityPk,
            )
        findNavController().navigate(direction)
    }

    fun navigateToSearchFragment() {
        val direction =
            HomeFragmentDirections.actionHomeFragmentToSearchFragment()
        findNavController().navigate(direction)
    }

    fun navigateToSearchFragmentRaftChannels() {
        val bundle = Bundle().apply {
            // An empty query with a mode opens search results already scoped to that result type.
            putString("query", "")
            putString("mode", SearchType.RAFT_CHANNEL.toString())
        }
        findNavController().navigate(R.id.action_homeFragment_to_searchResultsFragment, bundle)
    }

    fun navigateToSearchFragmentRafts() {
        val bundle = Bundle().apply {
            putString("query", "")
            putString("mode", SearchType.RAFT.toString())
        }
        findNavController().navigate(R.id.action_homeFragment_to_searchResultsFragment, bundle)
    }

    fun navigateToSectionRaftPostsFragment(sectionPk: Int, sectionName: String) {
        // The generated direction takes positional arguments in the same order as in
        // navigateToRaftPostsFragment: raft, section URL, section name, and so on; here raft and
        // URL are null, and the final slot carries sectionPk instead of 0.
        val direction =
            HomeFragmentDirections.actionHomeFragmentToRaftPostsFragment(
                null,
                null,
                sectionName,
                null,
                false,
                false,
                true,
                true,
                0,
                sectionPk,
            )
        findNavController().navigate(direction)
    }

    fun navigateToRaftPostsFragment(
        raft: Raft?,
        showEvents: Boolean,
        sectionUrl: String?,
        sectionName: String?,
        fromNav: Boolean,
        enablePin: Boolean,
        exploreSection: Boolean,
    ) {
        val direction =
            HomeFragmentDirections.actionHomeFragmentToRaftPostsFragment(
                raft,
                sectionUrl,
                sectionName,
                null,
                showEvents,
                enablePin,
                fromNav,
                exploreSection,
                0,
                0,
            )
        findNavController().navigate(direction)
    }

    fun navigateToSectionDetailFragment(
        sectionName: String?,
        sectionUrl: String?,
        explore: Boolean,
        section: ExploreSection?,
    ) {
        // Named arguments here, so this call does not depend on the parameter order.
        val direction =
            HomeFragmentDirections.actionHomeFragmentToSectionDetailFragment(
                sectionTitle = sectionName,
                sectionUrl = sectionUrl,
                isExplore = explore,
                section = section,
            )
        findNavController().navigate(direction)
    }

    fun navigateToPostFragment(post: Post) {
        // Navigates only while the current destination's label equals the home_fragment string; a
        // null label also does nothing, which keeps the home-specific action from being used from
        // any other destination, where Navigation would throw IllegalArgumentException.
        val currentDestination = findNavController().currentDestination?.label
        if (currentDestination != null) {
            if (!currentDestination.equals(getString(R.string.home_fragment))) {
                return
            }

            val bundle = Bundle().apply {
                putString("post_id", post.pk.toString())
            }
            findNavController().navigate(R.id.action_homeFragment_to_isolatedViewFragment, bundle)
        }
    }

    /**
     * Same destination guard as the single-argument variant, with add_comment added so the post
     * opens ready for a comment.
     */
    fun navigateToPostFragment(post: Post, addComment: Boolean) {
        val currentDestination = findNavController().currentDestination?.label
        if (currentDestination != null) {
            if (!currentDestination.equals(getString(R.string.home_fragment))) {
                return
            }

            val bundle = Bundle().apply {
                putString("post_id", post.pk.toString())
                putBoolean("add_comment", addComment)
            }
            findNavController().navigate(R.id.action_homeFragment_to_isolatedViewFragment, bundle)
        }
    }

    fun navigateToGroupChatFragment(chatRoom: Room) {
        // A default channel opens its raft's front page with chat showing, which needs
        // chatRoom.raft and its pk to be non-null; other rooms open as a raft channel when they
        // have a raft.
        if (chatRoom.isDefaultChannel) {
            val bundle = Bundle().apply {
                putInt("raft_pk", chatRoom.raft!!.pk!!)
                putBoolean("show_chat", true)
            }
            findNavController().navigate(R.id.action_homeFragment_to_raftFrontPageFragment, bundle)
        } else {
            val bundle = Bundle().apply {
                putInt("room_pk", chatRoom.pk.toInt())
                putString("room_name", chatRoom.name)
            }
            if (chatRoom.raft != null) {
                bundle.putString("raft_name", chatRoom.raft?.name)
                findNavController().navigate(R.id.action_homeFragment_to_raftChannelFragment, bundle)
            } else {
                // A room with no raft opens as a chat group with isRoom true and no permission
                // prompt, titled by ChatUtils.getChatRoomName.
                navigateToChatGroupFragment(chatRoom.pk.toInt(), ChatUtils.getChatRoomName(chatRoom), true, false)
            }
        }
    }

    fun navigateToRaftFrontPageFragment(raft: Raft, showChat: Boolean = false) {
        val bundle = Bundle().apply {
            putInt("raft_pk", raft.pk!!)
            putBoolean("show_chat", showChat)
        }
        findNavController().navigate(R.id.action_homeFragment_to_raftFrontPageFragment, bundle)
    }

    fun navigateToSearchResultsFragment(filterRafts: Boolean) {
        // With filterRafts false only the empty query is sent, so search opens with its own
        // defaults.
        val bundle = Bundle().apply {
            putString("query", "")
            if (filterRafts) {
                putBoolean("not_member_only", true)
                putString("mode", SearchType.RAFT.toString())
                putSerializable("community", sharedPreferences.ownProfile.activeCommunity)
            }
        }
        findNavController().navigate(R.id.action_homeFragment_to_searchResultsFragment, bundle)
    }

    fun navigateToSearchResultsFragment(mode: String) {
        val bundle = Bundle().apply {
            putString("query", "")
            putString("mode", mode)
        }
        findNavController().navigate(R.id.action_homeFragment_to_searchResultsFragment, bundle)
    }

    /**
     * Without a post only raft_pk is sent; with one, the post is attached, and an event post opens
     * the events tab while any other post opens the posts tab.
     */
    fun navigateToRaftFragment(raft: Raft, post: Post? = null) {
        val bundle = Bundle().apply {
            putInt("raft_pk", raft.pk!!)
            post?.let {
                putSerializable("post", it)
                if (post.event != null) {
                    putBoolean("show_events", true)
                } else {
                    putBoolean("show_posts", true)
                }
            }
        }
        findNavController().navigate(R.id.action_homeFragment_to_raftFrontPageFragment, bundle)
    }

    fun navigateToMessagesFragment(mediaUri: Uri?) {
        // Opens the message composer for all message types, with mediaUri as an optional image to
        // attach.
        val direction = HomeFragmentDirections.actionHomeFragmentToCreateMessageFragment(
            messageType = CreateMessageFragment.NewMessageType.ALL,
            messageImageUri = mediaUri,
        )
        findNavController().navigate(direction)
    }

    /**
     * If the post is already among the user's interests, the background is cleared and event.view
     * is shown; otherwise the solid interested icon is set and event.view is hidden.
     */
    fun setInterestImageResource(event: InterestEventCardSuccessEvent) {
        if (event.post.interest.isMyInterest) {
            event.background.setImageDrawable(null)
            event.view.isVisible = true
        } else {
            event.background.setImageResource(R.drawable.ic_interested_solid)
            event.view.isVisible = false
        }
    }

    fun navigateToCommentsFragment(event: CommentPostClicked) {
        val bundle = Bundle().apply {
            putSerializable("post", event.post)
            putBoolean("add_comment", event.addComment)
        }
        findNavController().navigate(R.id.action_homeFragment_to_commentsFragment, bundle)
    }

    fun navigateToGroupChatFragment(profile: Profile, messagePk: Int, showPermissions: Boolean) {
        // Positional direction arguments: the profile's pk (which must be non-null) and name, a
        // false flag, a null value, then showPermissions and messagePk.
        val direction =
            HomeFragmentDirections.actionHomeFragmentToGroupChatFragment(
                profile.pk!!,
                profile.name,
                false,
                null,
                showPermissions,
                messagePk,
            )
        findNavController().navigate(direction)
    }

    fun navigateToRaftComposerFragment() {
        findNavController().navigate(R.id.action_homeFragment_to_raftComposerFragment)
    }

    fun navigateToRaftFrontPage(pk: Int) {
        val bundle = Bundle().apply {
            putInt("raft_pk", pk)
        }
        findNavController().navigate(R.id.action_homeFragment_to_raftFrontPageFragment, bundle)
    }

    /**** New Home ****/

    private fun trackOnHomeTimelyClicked(post: Post) {
        // Records which timely post was tapped, together with the viewer's profile.
        Analytics.with(requireContext()).track(
            TrackHome.onHomeTimelyContextClicked(
                profile = profile,
                post = post,
            ),
        )
    }

    /**** Contextual Create ****/

    private fun initContextualCreate() {
        // Attached in setupUi before any options exist; setUpContextualCreate fills it after a
        // delay.
        binding.contextualCreateRecycler.adapter = contextualCreateAdapter
    }

    private fun setUpContextualCreate(options: List<ContextualCreateTypes>) {
        contextualCreateAdapter.updateList(options)

        val helperOnItemTouch = getOnItemTouchListener(binding.contextualCreateRecycler)
        // Removing before adding stops this same listener instance from being registered twice
        // when setup runs again through refreshActiveCommunity.
        binding.contextualCreateRecycler.removeOnItemTouchListener(helperOnItemTouch)
        binding.contextualCreateRecycler.addOnItemTouchListener(helperOnItemTouch)
    }

    fun onEventsMapClicked() {
        val bundle = Bundle()
        findNavController().navigate(R.id.action_homeFragment_to_eventsMapFragment, bundle)
    }

    fun navigateToChannelInfo(room: Room) {
        val bundle = Bundle().apply {
            putSerializable("room", room)
        }
        findNavController().navigate(R.id.action_homeFragment_to_raftChannelInfoFragment, bundle)
    }

    fun navigateToNotificationsSettingsFragment() {
        findNavController().navigate(R.id.action_homeFragment_to_notificationsSettingsFragment)
    }

    /**** Home Tour ****/

    fun startHomeTour() {
        // The nudge is marked as viewed when the tour starts, not when it finishes, so a tour that
        // is skipped still counts as viewed.
        step = 1
        showNextStep()
        markHomeTourViewed()
    }

    private fun showNextStep() {
        // The continue callback advances step and shows the next step, chaining steps 1 through 8;
        // skip breaks the chain by showing the skip tooltip without changing step.
        val callbackContinue: () -> Unit = {
            step++
            showNextStep()
        }
        val callbackSkip: () -> Unit = {
            showSkipTooltip()
        }
        // Step 1 appears immediately, and steps 2 to 8 appear SHOWCASE_DELAY later; continuing
        // from step 8 sets step to 9, which records completion once, and a step below 1 shows
        // nothing.
        when (step) {
            1 -> showStep1(callbackContinue, callbackSkip)
            2 -> showStep2(callbackContinue, callbackSkip)
            3 -> showStep3(callbackContinue, callbackSkip)
            4 -> showStep4(callbackContinue, callbackSkip)
            5 -> showStep5(callbackContinue, callbackSkip)
            6 -> showStep6(callbackContinue, callbackSkip)
            7 -> showStep7(callbackContinue, callbackSkip)
            8 -> showStep8(callbackContinue, callbackSkip)
            in 9..Int.MAX_VALUE -> { // Onboarding Completed
                trackTourCompletedOnboardingAction()
                sendOnboardingCompletedUserEvent()
            }
        }
    }

    private fun trackOnboardingSkipped() {
        Analytics.with(requireContext()).track(
            TrackOnboarding.onOnboardingSkipped(
                profile = profile,
                onboardingType = "HOME_TOUR",
            ),
        )
    }

    private fun trackTourCompletedOnboardingAction() {
        Analytics.with(requireContext()).track(
            TrackOnboarding.onOnboardingAction(
                profile = profile,
                onboardingAction = "PROFILE_TOUR_COMPLETED",
            ),
        )
    }

    /**
     * The completion user event goes through the view model; onUserEventReceived opens the badge
     * sheet when the matching event is reported back.
     */
    private fun sendOnboardingCompletedUserEvent() {
        viewModel.sendUserEvent(UserEvents.HOME_ONBOARDING_COMPLETED.event)
    }

    /**
     * Only the first HOME_ONBOARDING nudge is reported, because the return leaves
     * markHomeTourViewed at the first match.
     */
    private fun markHomeTourViewed() {
        (activity as MainActivity).getNudges()?.let { nudges ->
            nudges.iterator().forEach { nudge ->
                if (nudge.title == NudgeData.HOME_ONBOARDING.title) {
                    BusProvider.getInstance().post(HomeTourNudgeViewedEvent(nudge))
                    return
                }
            }
        }
    }

    private fun onUserEventReceived(userEvent: UserEvent) {
        // The badge sheet needs both the home-onboarding-completed event and isAwarded true; a
        // null extraInfo shows nothing.
        if (userEvent.event == UserEvents.HOME_ONBOARDING_COMPLETED.event && userEvent.extraInfo?.isAwarded == true) {
            HomeTourBadgeBottomSheetFragment.newInstance(userEvent).also {
                it.show(parentFragmentManager, it.tag)
            }
        }
    }

    /****** Steps Steps ******/

    private fun showStep1(callbackContinue: () -> Unit, callbackSkip: () -> Unit) {
        // progress is the current step, so each showcase shows its position in the eight-step
        // tour.
        val showCaseView = requireActivity().getRectangleShapeShowcaseView(
            view = binding.header.headerSearchBar,
            title = getString(R.string.home_tour_step_1_title),
            description = getString(R.string.home_tour_step_1_description),
            actionTitle = getString(R.string.continue_label),
            progress = step,
            callbackPositive = callbackContinue,
            callbackSkip = callbackSkip,
        )
        showCaseView.show(requireActivity())
    }

    private fun showStep2(callbackContinue: () -> Unit, callbackSkip: () -> Unit) {
        // The showcase is built when the delayed runnable runs, so step is read then; nothing
        // changes it during the 250 ms wait.
        Handler(Looper.getMainLooper()).postDelayed({
            val showCaseView = requireActivity().getCircleShapeShowcaseView(
                view = binding.header.notificationsIcon,
                title = getString(R.string.home_tour_step_2_title),
                description = getString(R.string.home_tour_step_2_description),
                actionTitle = getString(R.string.continue_label),
                progress = step,
                callbackPositive = callbackContinue,
                callbackSkip = callbackSkip,
            )
            showCaseView.show(requireActivity())
        }, SHOWCASE_DELAY)
    }

    private fun showStep3(callbackContinue: () -> Unit, callbackSkip: () -> Unit) {
        Handler(Looper.getMainLooper()).postDelayed({
            val showCaseView = requireActivity().getRectangleShapeShowcaseView(
                view = binding.timelyContent,
                title = getString(R.string.home_tour_step_3_title),
                description = getString(R.string.home_tour_step_3_description),
                actionTitle = getString(R.string.continue_label),
                progress = step,
                callbackPositive = callbackContinue,
                callbackSkip = callbackSkip,
            )
            showCaseView.show(requireActivity())
        }, SHOWCASE_DELAY)
    }

    private fun showStep4(callbackContinue: () -> Unit, callbackSkip: () -> Unit) {
        Handler(Looper.getMainLooper()).postDelayed({
            val showCaseView = requireActivity().getRectangleShapeShowcaseView(
                view = binding.chatListContainer,
                title = getString(R.string.home_tour_step_4_title),
                description = getString(R.string.home_tour_step_4_description),
                actionTitle = getString(R.string.continue_label),
                progress = step,
                callbackPositive = callbackContinue,
                callbackSkip = callbackSkip,
            )
            showCaseView.show(requireActivity())
        }, SHOWCASE_DELAY)
    }

    private fun showStep5(callbackContinue: () -> Unit, callbackSkip: () -> Unit) {
        // Steps 5 to 8 highlight MainActivity's bottom-navigation items by menu id; the item view
        // is looked up right away, and the showcase appears after the delay.
        val view = (requireActivity() as MainActivity)
            .getBottomNavigationView()
            .findViewById<View>(R.id.exploreFragment)
        Handler(Looper.getMainLooper()).postDelayed({
            val showCaseView = requireActivity().getCircleShapeShowcaseView(
                view = view,
                title = getString(R.string.community),
                description = getString(R.string.home_tour_step_5_description),
                actionTitle = getString(R.string.continue_label),
                progress = step,
                callbackPositive = callbackContinue,
                callbackSkip = callbackSkip,
            )
            showCaseView.show(requireActivity())
        }, SHOWCASE_DELAY)
    }

    private fun showStep6(callbackContinue: () -> Unit, callbackSkip: () -> Unit) {
        val view = (requireActivity() as MainActivity)
            .getBottomNavigationView()
            .findViewById<View>(R.id.eventsFragment)
        Handler(Looper.getMainLooper()).postDelayed({
            val showCaseView = requireActivity().getCircleShapeShowcaseView(
                view = view,
                title = getString(R.string.events),
                description = getString(R.string.home_tour_step_6_description),
                actionTitle = getString(R.string.continue_label),
                progress = step,
                callbackPositive = callbackContinue,
                callbackSkip = callbackSkip,
            )
            showCaseView.show(requireActivity())
        }, SHOWCASE_DELAY)
    }

    private fun showStep7(callbackContinue: () -> Unit, callbackSkip: () -> Unit) {
        val view = (requireActivity() as MainActivity)
            .getBottomNavigationView()
            .findViewById<View>(R.id.postsFragment)
        Handler(Looper.getMainLooper()).postDelayed({
            val showCaseView = requireActivity().getCircleShapeShowcaseView(
                view = view,
                title = getString(R.string.posts),
                description = getString(R.string.home_tour_step_7_description),
                actionTitle = getString(R.string.continue_label),
                progress = step,
                callbackPositive = callbackContinue,
                callbackSkip = callbackSkip,
            )
            showCaseView.show(requireActivity())
        }, SHOWCASE_DELAY)
    }

    private fun showStep8(callbackContinue: () -> Unit, callbackSkip: () -> Unit) {
        val view = (requireActivity() as MainActivity)
            .getBottomNavigationView()
            .findViewById<View>(R.id.myProfileFragment)
        Handler(Looper.getMainLooper()).postDelayed({
            val showCaseView = requireActivity().getCircleShapeShowcaseView(
                view = view,
                title = getString(R.string.profile),
                description = getString(R.string.home_tour_step_8_description),
                actionTitle = getString(R.string.finish_tour),
                progress = step,
                callbackPositive = callbackContinue,
                callbackSkip = callbackSkip,
            )
            showCaseView.show(requireActivity())
        }, SHOWCASE_DELAY)
    }

    /**
     * Records the skip and then points at the help button; step is left as it was, and the tour
     * only runs again through startHomeTour.
     */
    private fun showSkipTooltip() {
        trackOnboardingSkipped()
        Handler(Looper.getMainLooper()).postDelayed({
            val showCaseView = requireActivity().getCircleShapeShowcaseView(binding.header.helpButton)
            showCaseView.show(requireActivity())
        }, SHOWCASE_DELAY)
    }

    /**
     * Exposes the header's notifications icon to callers; it can only be used after onCreateView
     * has set the binding.
     */
    fun getNotificationsButtonView(): View {
        return binding.header.notificationsIcon
    }

    companion object {
        /**
         * 250 milliseconds, used by postDelayed for initialize, for filling the contextual-create
         * options and for every tour step after the first.
         */
        private const val SHOWCASE_DELAY = 250L
    }
}
