/*
 * Drives the search-results screen: a row of main search-mode chips, a row of sub-filter chips,
 * and a recycler that shows one of three adapters. Taps update the chips locally and then post an
 * event on the bus, and result lists come back through the public set, show and update methods.
 * The `mode` string is the shared state that decides which chips appear and which adapter a tap
 * discards. A null adapter or bottom-sheet field means the next batch builds a new one, while a
 * held one gets the batch appended. `initQuery` must run first, since it installs the debounced
 * query watcher and the paging scroll listener.
 */
package com.dorralia.raftr.mvp.view.fragment

import android.content.Intent
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import butterknife.BindView
import butterknife.OnClick

import com.dorralia.raftr.R
import com.dorralia.raftr.activities.LocationMapActivity
import com.dorralia.raftr.activities.MessageDetail
import com.dorralia.raftr.adapters.ChatMessagesAdapter
import com.dorralia.raftr.adapters.MessagesEventsListener
import com.dorralia.raftr.adapters.PostsAdapter
import com.dorralia.raftr.adapters.WildcardSearchAdapter
import com.dorralia.raftr.api.entities.Location
import com.dorralia.raftr.api.entities.Poll
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.api.entities.SearchResult
import com.dorralia.raftr.api.entities.profile.Community
import com.dorralia.raftr.api.entities.profile.Company
import com.dorralia.raftr.api.entities.profile.Industry
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentView
import com.dorralia.raftr.databinding.FragmentSearchResultsBinding
import com.dorralia.raftr.events.PostClicked
import com.dorralia.raftr.events.ProfileClicked
import com.dorralia.raftr.events.createraft.StartCreateRaftEvent
import com.dorralia.raftr.events.home.CreateMessageEvent
import com.dorralia.raftr.events.home.NavigationCreateClickedEvent
import com.dorralia.raftr.events.profile.ReferralClickedEvent
import com.dorralia.raftr.events.search.ClearBookmarkedFilterEvent
import com.dorralia.raftr.events.search.ClearClassYearFilterEvent
import com.dorralia.raftr.events.search.ClearCommunityFilterEvent
import com.dorralia.raftr.events.search.ClearCompanyFilterEvent
import com.dorralia.raftr.events.search.ClearDateFilterEvent
import com.dorralia.raftr.events.search.ClearFilterEvent
import com.dorralia.raftr.events.search.ClearIndustryFilterEvent
import com.dorralia.raftr.events.search.ClearInterestedFilterEvent
import com.dorralia.raftr.events.search.ClearLocationFilterEvent
import com.dorralia.raftr.events.search.ClearOnlineNowFilterEvent
import com.dorralia.raftr.events.search.ClearSharedByFilterEvent
import com.dorralia.raftr.events.search.ClearTopicsFilterEvent
import com.dorralia.raftr.events.search.ClearYourChannelsFilterEvent
import com.dorralia.raftr.events.search.ClearYourGroupsFilterEvent
import com.dorralia.raftr.events.search.ClearYourRaftsFilterEvent
import com.dorralia.raftr.events.search.FilterMessagesSearchEvent
import com.dorralia.raftr.events.search.FilterPMGSearchEvent
import com.dorralia.raftr.events.search.FilterPeopleSearchEvent
import com.dorralia.raftr.events.search.FilterPostsSearchEvent
import com.dorralia.raftr.events.search.FilterRaftChannelSearchEvent
import com.dorralia.raftr.events.search.FilterRaftSearchEvent
import com.dorralia.raftr.events.search.LoadMoreSearchResultsEvent
import com.dorralia.raftr.events.search.OpenSearchCompaniesEvent
import com.dorralia.raftr.events.search.OpenSearchIndustriesEvent
import com.dorralia.raftr.events.search.OpenSharedByEvent
import com.dorralia.raftr.events.search.RemoveVotePollEvent
import com.dorralia.raftr.events.search.SearchBookmarkedEvent
import com.dorralia.raftr.events.search.SearchCommunityEvent
import com.dorralia.raftr.events.search.SearchFilterTopicsEvent
import com.dorralia.raftr.events.search.SearchInterestedEvent
import com.dorralia.raftr.events.search.SearchLocationsEvent
import com.dorralia.raftr.events.search.SearchOnlineNowEvent
import com.dorralia.raftr.events.search.SearchQueryChangedEvent
import com.dorralia.raftr.events.search.SearchYourChannelsEvent
import com.dorralia.raftr.events.search.SearchYourGroupsEvent
import com.dorralia.raftr.events.search.SearchYourRaftsEvent
import com.dorralia.raftr.events.search.VotePollEvent
import com.dorralia.raftr.mvp.model.fragment.SearchResultsModel
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.SearchType
import com.dorralia.raftr.utils.ThemeUtils
import com.dorralia.raftr.views.AdvancedSearchItemSelectionBottomSheetFragment
import com.dorralia.raftr.views.EndlessRecyclerViewScrollListener
import com.dorralia.raftr.views.EventDateFilterBottomSheetFragment
import com.dorralia.raftr.views.MemberCommunitiesBottomSheetFragment
import com.dorralia.raftr.views.SharedByBottomSheetFragment

/**
 * Implements MessagesEventsListener so the ChatMessagesAdapter built in setSearchMessages calls
 * back into this class. `callbackPostClicked` receives the posts that PostsAdapter reports as
 * tapped.
 */
class SearchResultsView(fragment: BaseFragment, private val binding: FragmentSearchResultsBinding, val callbackPostClicked: (post: Post) -> Unit) : BaseFragmentView(fragment, binding),
    MessagesEventsListener {

    /**
     * Holds `SearchType.X.toString()` for the chosen main chip, or an empty string when none is
     * chosen. Both setUp*FilterView methods do nothing while it is empty. The your-rafts,
     * your-groups and your-channels taps also compare against it to pick which adapter to drop.
     */
    var mode = ""
    /**
     * Set by initQuery and null before that. It decides the rafts footer and is handed to the
     * message and post adapters when they are built.
     */
    private var ownProfile: Profile? = null
    /**
     * The pending debounce timer for the query field. Each keystroke cancels it and replaces it
     * with a new one.
     */
    private var countDownTimer: CountDownTimer? = null
    /**
     * The paging listener attached to the recycler in initQuery.
     */
    private var mScrollListener: EndlessRecyclerViewScrollListener? = null

    /**
     * Its text is read when the debounce timer fires and again when the no-results label is built.
     */
    @BindView(R.id.search_results_query)
    lateinit var query: EditText

    @BindView(R.id.search_results_toolbar)
    lateinit var toolbar: Toolbar

    @BindView(R.id.search_results_icon)
    lateinit var searchIcon: ImageView

    @BindView(R.id.search_results_recycler)
    lateinit var resultsRecycler: RecyclerView

    @BindView(R.id.people_filter_text)
    lateinit var peopleFilterText: TextView

    @BindView(R.id.pmg_filter_text)
    lateinit var pmgFilterText: TextView

    @BindView(R.id.raft_filter_text)
    lateinit var raftFilterText: TextView

    @BindView(R.id.raft_channel_filter_text)
    lateinit var channelFilterText: TextView

    @BindView(R.id.events_filter_text)
    lateinit var eventsFilterText: TextView

    @BindView(R.id.messages_filter_text)
    lateinit var messagesFilterText: TextView

    @BindView(R.id.posts_filter_text)
    lateinit var postsFilterText: TextView

    /**
     * Null means the next showSharedByBottomSheet call creates and shows a sheet. Non-null means
     * later profile batches are appended to the open sheet. onFilterSharedByClicked clears it
     * before each request.
     */
    private var sharedByBottomSheet: SharedByBottomSheetFragment? = null

    @BindView(R.id.pmg_footer)
    lateinit var pmgFooter: ViewGroup

    @BindView(R.id.people_footer)
    lateinit var peopleFooter: ViewGroup

    @BindView(R.id.rafts_footer)
    lateinit var raftsFooter: ViewGroup

    /**
     * The chip that shows the chosen main mode, with either a text label or an icon.
     */
    @BindView(R.id.selected_filter_background)
    lateinit var selectedFilterBackground: ViewGroup

    @BindView(R.id.selected_filter_text)
    lateinit var selectedFilterText: TextView

    @BindView(R.id.selected_filter_drawable)
    lateinit var selectedFilterDrawable: ImageView

    /**
     * Serves people, rafts, channels, groups and plain wildcard results. When it is null, the next
     * set* call replaces the recycler's adapter. Otherwise that call appends the batch as another
     * page.
     */
    var searchAdapter: WildcardSearchAdapter? = null
    /**
     * Same null-means-fresh rule, for chat message results only.
     */
    var searchMessagesAdapter: ChatMessagesAdapter? = null
    /**
     * Same null-means-fresh rule, shared by the POST and EVENT modes.
     */
    var searchPostsAdapter: PostsAdapter? = null

    /**
     * The main-mode chip row. setUpSubFilterView hides it once a mode is set, and
     * onSelectedFilterCloseClicked shows it again.
     */
    @BindView(R.id.filters_horizontal_scroll_view)
    lateinit var filtersScroll: HorizontalScrollView

    /**
     * The sub-filter chip row. Which chips inside it are visible depends on `mode`.
     */
    @BindView(R.id.sub_filters_horizontal_scroll_view)
    lateinit var subFiltersScroll: HorizontalScrollView

    @BindView(R.id.filter_shared_by_background)
    lateinit var sharedByFilterBackground: ViewGroup

    @BindView(R.id.filter_shared_by_text)
    lateinit var sharedByFilterText: TextView

    @BindView(R.id.filter_shared_by_close)
    lateinit var sharedByFilterClose: ImageView

    @BindView(R.id.filter_shared_by_dropdown)
    lateinit var sharedByFilterDropdown: ImageView

    @BindView(R.id.filter_class_year_background)
    lateinit var classYearFilterBackground: ViewGroup

    @BindView(R.id.filter_class_year_text)
    lateinit var classYearFilterText: TextView

    @BindView(R.id.filter_class_year_close)
    lateinit var classYearFilterClose: ImageView

    @BindView(R.id.filter_class_year_dropdown)
    lateinit var classYearFilterDropdown: ImageView

    @BindView(R.id.filter_company_background)
    lateinit var companyFilterBackground: ViewGroup

    @BindView(R.id.filter_company_text)
    lateinit var companyFilterText: TextView

    @BindView(R.id.filter_company_close)
    lateinit var companyFilterClose: ImageView

    @BindView(R.id.filter_company_dropdown)
    lateinit var companyFilterDropdown: ImageView

    /**
     * One field shared by the class-year, company and industry pickers. The company and industry
     * taps null it, so the next list that arrives opens a fresh sheet instead of feeding whichever
     * sheet was held before.
     */
    private var advanceSearchItemBottomSheet: AdvancedSearchItemSelectionBottomSheetFragment? = null

    @BindView(R.id.filter_community_background)
    lateinit var communityFilterBackground: ViewGroup

    @BindView(R.id.filter_community_text)
    lateinit var communityFilterText: TextView

    @BindView(R.id.filter_community_close)
    lateinit var communityFilterClose: ImageView

    @BindView(R.id.filter_community_dropdown)
    lateinit var communityFilterDropdown: ImageView

    /**
     * Null means the next showCommunitiesBottomSheet call creates and shows a sheet. Non-null
     * means that call swaps the list in the open sheet.
     */
    private var memberCommunitiesBottomSheetFragment: MemberCommunitiesBottomSheetFragment? = null

    @BindView(R.id.filter_current_city_background)
    lateinit var currentCityFilterBackground: ViewGroup

    @BindView(R.id.filter_current_city_text)
    lateinit var currentCityFilterText: TextView

    @BindView(R.id.filter_current_city_close)
    lateinit var currentCityFilterClose: ImageView

    @BindView(R.id.filter_current_city_dropdown)
    lateinit var currentCityFilterDropdown: ImageView

    @BindView(R.id.filter_date_background)
    lateinit var dateFilterBackground: ViewGroup

    @BindView(R.id.filter_date_text)
    lateinit var dateFilterText: TextView

    @BindView(R.id.filter_date_close)
    lateinit var dateFilterClose: ImageView

    @BindView(R.id.filter_date_dropdown)
    lateinit var dateFilterDropdown: ImageView

    @BindView(R.id.filter_hometown_background)
    lateinit var hometownFilterBackground: ViewGroup

    @BindView(R.id.filter_hometown_text)
    lateinit var hometownFilterText: TextView

    @BindView(R.id.filter_hometown_close)
    lateinit var hometownFilterClose: ImageView

    @BindView(R.id.filter_hometown_dropdown)
    lateinit var hometownFilterDropdown: ImageView

    @BindView(R.id.filter_industry_background)
    lateinit var industryFilterBackground: ViewGroup

    @BindView(R.id.filter_industry_text)
    lateinit var industryFilterText: TextView

    @BindView(R.id.filter_industry_close)
    lateinit var industryFilterClose: ImageView

    @BindView(R.id.filter_industry_dropdown)
    lateinit var industryFilterDropdown: ImageView

    @BindView(R.id.filter_interested_background)
    lateinit var interestedFilterBackground: ViewGroup

    @BindView(R.id.filter_interested_text)
    lateinit var interestedFilterText: TextView

    @BindView(R.id.filter_interested_close)
    lateinit var interestedFilterClose: ImageView

    /**
     * Toggle chips such as interested and bookmarked carry an icon instead of a dropdown arrow.
     * The icon is hidden while the toggle is on.
     */
    @BindView(R.id.filter_interested_icon)
    lateinit var interestedFilterIcon: ImageView

    @BindView(R.id.filter_location_background)
    lateinit var locationFilterBackground: ViewGroup

    @BindView(R.id.filter_location_text)
    lateinit var locationFilterText: TextView

    @BindView(R.id.filter_location_close)
    lateinit var locationFilterClose: ImageView

    @BindView(R.id.filter_location_dropdown)
    lateinit var locationFilterDropdown: ImageView

    @BindView(R.id.filter_your_channels_background)
    lateinit var yourChannelsFilterBackground: ViewGroup

    @BindView(R.id.filter_your_channels_text)
    lateinit var yourChannelsFilterText: TextView

    @BindView(R.id.filter_your_channels_close)
    lateinit var yourChannelsFilterClose: ImageView

    @BindView(R.id.filter_your_rafts_background)
    lateinit var yourRaftsFilterBackground: ViewGroup

    @BindView(R.id.filter_your_rafts_text)
    lateinit var yourRaftsFilterText: TextView

    @BindView(R.id.filter_your_rafts_close)
    lateinit var yourRaftsFilterClose: ImageView

    @BindView(R.id.filter_online_now_background)
    lateinit var onlineNowFilterBackground: ViewGroup

    @BindView(R.id.filter_online_now_text)
    lateinit var onlineNowFilterText: TextView

    @BindView(R.id.filter_online_now_close)
    lateinit var onlineNowFilterClose: ImageView

    @BindView(R.id.filter_your_groups_background)
    lateinit var yourGroupsFilterBackground: ViewGroup

    @BindView(R.id.filter_your_groups_text)
    lateinit var yourGroupsFilterText: TextView

    @BindView(R.id.filter_your_groups_close)
    lateinit var yourGroupsFilterClose: ImageView

    @BindView(R.id.filter_topic_background)
    lateinit var topicFilterBackground: ViewGroup

    @BindView(R.id.filter_topic_text)
    lateinit var topicFilterText: TextView

    @BindView(R.id.filter_topic_close)
    lateinit var topicFilterClose: ImageView

    @BindView(R.id.filter_topic_dropdown)
    lateinit var topicFilterDropdown: ImageView

    @BindView(R.id.filter_bookmarked_background)
    lateinit var bookmarkedFilterBackground: ViewGroup

    @BindView(R.id.filter_bookmarked_text)
    lateinit var bookmarkedFilterText: TextView

    @BindView(R.id.filter_bookmarked_close)
    lateinit var bookmarkedFilterClose: ImageView

    @BindView(R.id.filter_bookmarked_icon)
    lateinit var bookmarkedFilterIcon: ImageView

    /**
     * The toolbar is read here, so the bound views must already be set when this block runs;
     * reading an unbound lateinit throws.
     */
    init {
        activity.setSupportActionBar(toolbar)

        // supportActionBar is non-null at this point because setSupportActionBar was just given a
        // toolbar.
        activity.supportActionBar!!.setDisplayShowTitleEnabled(false)
        activity.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        activity.supportActionBar!!.setDisplayShowHomeEnabled(true)

        // The up button shows a close icon instead of a back arrow.
        activity.supportActionBar!!.setHomeAsUpIndicator(R.drawable.ic_close)

        setUpTheme()
    }

    /**
     * Gives every chip label and every dropdown or toggle icon the theme background color, which
     * is the inactive look. setUpFilterView later swaps a chip's label to the white resource and
     * fills its background when that chip becomes active.
     */
    private fun setUpTheme() {
        ThemeUtils.setViewBackgroundColor(toolbar, ColorHelper.getBackgroundColor())

        ThemeUtils.setTextColor(peopleFilterText, ColorHelper.getBackgroundColor())
        ThemeUtils.setTextColor(pmgFilterText, ColorHelper.getBackgroundColor())
        ThemeUtils.setTextColor(raftFilterText, ColorHelper.getBackgroundColor())
        ThemeUtils.setTextColor(channelFilterText, ColorHelper.getBackgroundColor())
        ThemeUtils.setTextColor(eventsFilterText, ColorHelper.getBackgroundColor())
        ThemeUtils.setTextColor(messagesFilterText, ColorHelper.getBackgroundColor())
        ThemeUtils.setTextColor(postsFilterText, ColorHelper.getBackgroundColor())

        ThemeUtils.setTextColor(sharedByFilterText, ColorHelper.getBackgroundColor())
        ThemeUtils.setTextColor(bookmarkedFilterText, ColorHelper.getBackgroundColor())
        ThemeUtils.setTextColor(classYearFilterText, ColorHelper.getBackgroundColor())
        ThemeUtils.setTextColor(companyFilterText, ColorHelper.getBackgroundColor())
        ThemeUtils.setTextColor(communityFilterText, ColorHelper.getBackgroundColor())
        ThemeUtils.setTextColor(currentCityFilterText, ColorHelper.getBackgroundColor())
        ThemeUtils.setTextColor(dateFilterText, ColorHelper.getBackgroundColor())
        ThemeUtils.setTextColor(industryFilterText, ColorHelper.getBackgroundColor())
        ThemeUtils.setTextColor(interestedFilterText, ColorHelper.getBackgroundColor())
        ThemeUtils.setTextColor(locationFilterText, ColorHelper.getBackgroundColor())
        ThemeUtils.setTextColor(yourChannelsFilterText, ColorHelper.getBackgroundColor())
        ThemeUtils.setTextColor(yourRaftsFilterText, ColorHelper.getBackgroundColor())
        ThemeUtils.setTextColor(onlineNowFilterText, ColorHelper.getBackgroundColor())
        ThemeUtils.setTextColor(yourGroupsFilterText, ColorHelper.getBackgroundColor())
        ThemeUtils.setTextColor(topicFilterText, ColorHelper.getBackgroundColor())

        ThemeUtils.setImageTintColor(sharedByFilterDropdown, ColorHelper.getBackgroundColor())
        ThemeUtils.setImageTintColor(bookmarkedFilterIcon, ColorHelper.getBackgroundColor())
        ThemeUtils.setImageTintColor(classYearFilterDropdown, ColorHelper.getBackgroundColor())
        ThemeUtils.setImageTintColor(companyFilterDropdown, ColorHelper.getBackgroundColor())
        ThemeUtils.setImageTintColor(communityFilterDropdown, ColorHelper.getBackgroundColor())
        ThemeUtils.setImageTintColor(currentCityFilterDropdown, ColorHelper.getBackgroundColor())
        ThemeUtils.setImageTintColor(dateFilterDropdown, ColorHelper.getBackgroundColor())
        ThemeUtils.setImageTintColor(hometownFilterDropdown, ColorHelper.getBackgroundColor())
        ThemeUtils.setImageTintColor(industryFilterDropdown, ColorHelper.getBackgroundColor())
        ThemeUtils.setImageTintColor(interestedFilterIcon, ColorHelper.getBackgroundColor())
        ThemeUtils.setImageTintColor(locationFilterDropdown, ColorHelper.getBackgroundColor())
        ThemeUtils.setImageTintColor(topicFilterDropdown, ColorHelper.getBackgroundColor())
    }

    /**
     * Every main-mode tap follows the same order. It sets `mode` first, because both setUp calls
     * read it. It then redraws the selected chip and the sub-filter row. It drops the adapter that
     * this mode fills, so the first returning batch builds a new list instead of appending to
     * another mode's rows. Only then does it post the filter event.
     */
    @OnClick(R.id.filter_people)
    fun onFilterPeopleClicked() {
        mode = SearchType.USER.toString()

        setUpMainFilterView()
        setUpSubFilterView()
        searchAdapter = null
        bus.post(FilterPeopleSearchEvent())
    }

    /**
     * Raft mode shares searchAdapter with the people, channel and group modes.
     */
    @OnClick(R.id.raft_filter)
    fun onRaftFilterClicked() {
        mode = SearchType.RAFT.toString()

        setUpMainFilterView()
        setUpSubFilterView()
        searchAdapter = null
        bus.post(FilterRaftSearchEvent())
    }

    /**
     * Channel mode shows only the community and topic sub-filters.
     */
    @OnClick(R.id.channel_filter)
    fun onRaftChannelFilterClicked() {
        mode = SearchType.RAFT_CHANNEL.toString()

        setUpMainFilterView()
        setUpSubFilterView()
        searchAdapter = null
        bus.post(FilterRaftChannelSearchEvent())
    }

    /**
     * Group mode hides the whole sub-filter row (see the early return in setUpSubFilterView).
     */
    @OnClick(R.id.filter_pmg)
    fun onPmgFilterClicked() {
        mode = SearchType.CHAT_ROOM.toString()

        setUpMainFilterView()
        setUpSubFilterView()
        searchAdapter = null
        bus.post(FilterPMGSearchEvent())
    }

    /**
     * Events and posts share FilterPostsSearchEvent and searchPostsAdapter. They are told apart
     * only by the integer argument: 1 here and 0 in onPostsFilterClicked.
     */
    @OnClick(R.id.filter_events)
    fun onEventsFilterClicked() {
        mode = SearchType.EVENT.toString()

        setUpMainFilterView()
        setUpSubFilterView()
        searchPostsAdapter = null
        bus.post(FilterPostsSearchEvent(1))
    }

    /**
     * Message mode uses its own ChatMessagesAdapter, so only that adapter is dropped.
     */
    @OnClick(R.id.filter_messages)
    fun onMessagesFilterClicked() {
        mode = SearchType.CHAT_MESSAGE.toString()

        setUpMainFilterView()
        setUpSubFilterView()
        searchMessagesAdapter = null
        bus.post(FilterMessagesSearchEvent())
    }

    /**
     * Drops the posts adapter that event mode also uses, so switching between events and posts
     * always starts a new list.
     */
    @OnClick(R.id.filter_posts)
    fun onPostsFilterClicked() {
        mode = SearchType.POST.toString()

        setUpMainFilterView()
        setUpSubFilterView()
        searchPostsAdapter = null
        bus.post(FilterPostsSearchEvent(0))
    }

    /**
     * The footer and create buttons only forward the tap as a bus event, with no local state
     * change.
     */
    @OnClick(R.id.create)
    fun onCreateClicked() {
        bus.post(NavigationCreateClickedEvent())
    }

    @OnClick(R.id.invite)
    fun onPeopleInviteClicked() {
        bus.post(ReferralClickedEvent())
    }

    @OnClick(R.id.create_raft)
    fun onRaftCreateClicked() {
        bus.post(StartCreateRaftEvent())
    }

    @OnClick(R.id.create_pmg)
    fun onPMGCreateClicked() {
        bus.post(CreateMessageEvent())
    }

    /**
     * Returns to the no-mode state: the selected chip is hidden and the search icon and main row
     * come back. Sub-filter chips keep their active or inactive look; clearSubFilters is the
     * separate method that resets them.
     */
    @OnClick(R.id.selected_filter_close)
    fun onSelectedFilterCloseClicked() {
        selectedFilterBackground.visibility = View.GONE
        searchIcon.visibility = View.VISIBLE
        filtersScroll.visibility = View.VISIBLE
        subFiltersScroll.visibility = View.GONE

        searchAdapter = null
        mode = ""

        bus.post(ClearFilterEvent())
    }

    /**
     * Sets up the screen once: it stores the profile, fills the query, attaches paging and the
     * debounced watcher, and then maps initialMode onto `mode`. The query text is set before the
     * watcher is added, so the initial text never triggers a SearchQueryChangedEvent.
     */
    fun initQuery(initialQuery: String?, initialMode: Int, profile: Profile?) {
        ownProfile = profile

        query.setText(initialQuery)

        // The listener is constructed with whatever layout manager the recycler holds right now,
        // so one must already be set.
        mScrollListener = object : EndlessRecyclerViewScrollListener(resultsRecycler.layoutManager) {
            // The page number and item count are ignored. The posted event carries no data, so
            // whoever handles it has to track which page comes next.
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                bus.post(LoadMoreSearchResultsEvent())
            }
        }
        resultsRecycler.addOnScrollListener(mScrollListener!!)

        query.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Restart the debounce timer on every keystroke
                if (countDownTimer != null) {
                    countDownTimer!!.cancel()
                }
                // The 500 ms countdown makes the search fire only after typing pauses. For
                // example, typing "ab" and then "c" 300 ms later cancels the first timer, and one
                // event with "abc" is posted 500 ms after the "c". The onTick callback is unused.
                countDownTimer = object : CountDownTimer(500, 500) {
                    override fun onTick(millisUntilFinished: Long) {
                    }

                    override fun onFinish() {
                        // Reads the field's text when the timer fires, not the `s` of the
                        // keystroke, so the posted query is always the latest text.
                        bus.post(SearchQueryChangedEvent(query.text.toString()))
                    }
                }
                countDownTimer?.start()
            }
        })

        // Maps 1 to USER, 2 to RAFT, 3 to RAFT_CHANNEL, 4 to CHAT_ROOM, 5 to CHAT_MESSAGE, 6 to
        // EVENT and 7 to POST. Any other value leaves `mode` unchanged, which is empty on first
        // use, so no chip is shown.
        when (initialMode) {
            1 -> {
                mode = SearchType.USER.toString()
            }

            2 -> {
                mode = SearchType.RAFT.toString()
            }

            3 -> {
                mode = SearchType.RAFT_CHANNEL.toString()
            }

            4 -> {
                mode = SearchType.CHAT_ROOM.toString()
            }

            5 -> {
                mode = SearchType.CHAT_MESSAGE.toString()
            }

            6 -> {
                mode = SearchType.EVENT.toString()
            }

            7 -> {
                mode = SearchType.POST.toString()
            }
        }

        // This does nothing when `mode` stayed empty. When a mode was set, it also lays out the
        // sub-filter row.
        setUpMainFilterView()
    }

    /**
     * Draws the selected-mode chip. USER, EVENT and the final fallback show an icon. RAFT,
     * RAFT_CHANNEL, CHAT_ROOM and CHAT_MESSAGE show a text label. Every mode except EVENT tints
     * the chip with the theme's secondary color.
     */
    private fun setUpMainFilterView() {
        if (!TextUtils.isEmpty(mode)) {
            searchIcon.visibility = View.GONE
            selectedFilterBackground.visibility = View.VISIBLE

            if (SearchType.USER.toString() == mode) {
                selectedFilterText.visibility = View.GONE
                selectedFilterDrawable.visibility = View.VISIBLE

                ThemeUtils.setBackgroundTintListColor(
                    selectedFilterBackground,
                    ColorHelper.getSecondaryColor()
                )
                selectedFilterDrawable.setImageResource(R.drawable.ic_members_solid)
            } else if (SearchType.RAFT.toString() == mode) {
                selectedFilterText.visibility = View.VISIBLE
                selectedFilterDrawable.visibility = View.GONE

                ThemeUtils.setBackgroundTintListColor(
                    selectedFilterBackground,
                    ColorHelper.getSecondaryColor()
                )
                selectedFilterText.setText(R.string.rafts)
            } else if (SearchType.RAFT_CHANNEL.toString() == mode) {
                selectedFilterText.visibility = View.VISIBLE
                selectedFilterDrawable.visibility = View.GONE

                ThemeUtils.setBackgroundTintListColor(
                    selectedFilterBackground,
                    ColorHelper.getSecondaryColor()
                )
                selectedFilterText.setText(R.string.channels)
            } else if (SearchType.CHAT_ROOM.toString() == mode) {
                selectedFilterText.visibility = View.VISIBLE
                selectedFilterDrawable.visibility = View.GONE

                ThemeUtils.setBackgroundTintListColor(
                    selectedFilterBackground,
                    ColorHelper.getSecondaryColor()
                )
                selectedFilterText.setText(R.string.groups)
            } else if (SearchType.CHAT_MESSAGE.toString() == mode) {
                selectedFilterText.visibility = View.VISIBLE
                selectedFilterDrawable.visibility = View.GONE

                ThemeUtils.setBackgroundTintListColor(
                    selectedFilterBackground,
                    ColorHelper.getSecondaryColor()
                )
                selectedFilterText.setText(R.string.messages)
            } else if (SearchType.EVENT.toString() == mode) {
                selectedFilterText.visibility = View.GONE
                selectedFilterDrawable.visibility = View.VISIBLE

                // Event mode uses a fixed color resource instead of the theme color.
                selectedFilterBackground.backgroundTintList = ContextCompat.getColorStateList(
                    activity,
                    R.color.alert_red
                )
                selectedFilterDrawable.setImageResource(R.drawable.ic_event_solid)
            } else {
                selectedFilterText.visibility = View.GONE
                selectedFilterDrawable.visibility = View.VISIBLE

                ThemeUtils.setBackgroundTintListColor(
                    selectedFilterBackground,
                    ColorHelper.getSecondaryColor()
                )
                selectedFilterDrawable.setImageResource(R.drawable.ic_post_solid)
            }

            // Only reached with a non-empty mode, so callers get both rows updated in one call.
            setUpSubFilterView()
        }
    }

    /**
     * Applies a per-mode visibility table to the sub-filter chips. For example, EVENT shows
     * shared-by, community, date, interested, location, your-channels, your-rafts, your-groups and
     * topic. USER shows class-year, company, community, current-city, hometown, industry,
     * your-rafts, online-now and your-groups. RAFT_CHANNEL shows only community and topic.
     */
    private fun setUpSubFilterView() {
        if (!TextUtils.isEmpty(mode)) {
            filtersScroll.visibility = View.GONE

            // Group mode returns before any chip visibility is set, so the individual chips keep
            // whatever state the previous mode left them in.
            if (SearchType.CHAT_ROOM.toString() == mode) {
                subFiltersScroll.visibility = View.GONE
                return
            }

            subFiltersScroll.visibility = View.VISIBLE

            // Shared-by appears for POST, CHAT_MESSAGE and EVENT. Bookmarked appears only for the
            // first two of those.
            sharedByFilterBackground.visibility = if (SearchType.POST.toString() == mode || SearchType.CHAT_MESSAGE.toString() == mode
                || SearchType.EVENT.toString() == mode) View.VISIBLE else View.GONE
            bookmarkedFilterBackground.visibility = if (SearchType.POST.toString() == mode || SearchType.CHAT_MESSAGE.toString() == mode) View.VISIBLE else View.GONE

            classYearFilterBackground.visibility = if (SearchType.USER.toString() == mode) View.VISIBLE else View.GONE
            companyFilterBackground.visibility = if (SearchType.USER.toString() == mode) View.VISIBLE else View.GONE
            // Community is the one chip shown for every mode except CHAT_MESSAGE.
            communityFilterBackground.visibility = if (SearchType.CHAT_MESSAGE.toString() == mode) View.GONE else View.VISIBLE
            currentCityFilterBackground.visibility = if (SearchType.USER.toString() == mode) View.VISIBLE else View.GONE
            dateFilterBackground.visibility = if (SearchType.POST.toString() == mode || SearchType.CHAT_MESSAGE.toString() == mode
                || SearchType.EVENT.toString() == mode) View.VISIBLE else View.GONE
            hometownFilterBackground.visibility = if (SearchType.USER.toString() == mode) View.VISIBLE else View.GONE
            industryFilterBackground.visibility = if (SearchType.USER.toString() == mode) View.VISIBLE else View.GONE
            interestedFilterBackground.visibility = if (SearchType.EVENT.toString() == mode) View.VISIBLE else View.GONE
            // A single location chip serves both event and raft searches. onFilterLocationClicked
            // picks the picker type from `mode`.
            locationFilterBackground.visibility = if (SearchType.EVENT.toString() == mode || SearchType.RAFT.toString() == mode)
                View.VISIBLE else View.GONE
            yourChannelsFilterBackground.visibility = if (SearchType.CHAT_MESSAGE.toString() == mode || SearchType.EVENT.toString() == mode)
                View.VISIBLE else View.GONE
            // Your-rafts is shown for USER, POST, EVENT and RAFT.
            yourRaftsFilterBackground.visibility = if (SearchType.USER.toString() == mode || SearchType.POST.toString() == mode
                || SearchType.EVENT.toString() == mode || SearchType.RAFT.toString() == mode) View.VISIBLE else View.GONE
            onlineNowFilterBackground.visibility = if (SearchType.USER.toString() == mode) View.VISIBLE else View.GONE
            yourGroupsFilterBackground.visibility = if (SearchType.USER.toString() == mode || SearchType.EVENT.toString() == mode
                || SearchType.CHAT_MESSAGE.toString() == mode) View.VISIBLE else View.GONE
            topicFilterBackground.visibility = if (SearchType.POST.toString() == mode || SearchType.RAFT.toString() == mode ||
                SearchType.RAFT_CHANNEL.toString() == mode || SearchType.EVENT.toString() == mode) View.VISIBLE else View.GONE
        }
    }

    // Shows the close button and highlights the chip while a sub-filter is active
    private fun setUpFilterView(enabled: Boolean, close: ImageView?, background: ViewGroup?, text: TextView?) {
        // The three view parameters are nullable but force-unwrapped, so passing null throws. Both
        // colors are handed to ThemeUtils as strings. A resource color int is turned into "#" plus
        // its hex digits, so an opaque 0xFF112233 becomes "#ff112233".
        close!!.visibility = if (enabled) View.VISIBLE else View.GONE
        ThemeUtils.setBackgroundTintListColor(
            background!!,
            if (enabled) ColorHelper.getBackgroundColor()
            else "#" + Integer.toHexString(ContextCompat.getColor(activity, R.color.background_grey))
        )
        ThemeUtils.setTextColor(
            text!!,
            if (enabled) "#" + Integer.toHexString(ContextCompat.getColor(activity, R.color.white))
            else ColorHelper.getBackgroundColor()
        )
    }

    /**
     * Every chip close follows the same order. It restores the default label and the dropdown
     * arrow, restyles the chip as inactive, and drops the adapter the filter affected, so the
     * refreshed results replace the list. Then it posts the matching clear event.
     */
    @OnClick(R.id.filter_class_year_close)
    fun onFilterClassYearCloseClicked() {
        searchAdapter = null
        classYearFilterText.setText(R.string.class_year)
        classYearFilterDropdown.visibility = View.VISIBLE
        setUpFilterView(
            false,
            classYearFilterClose,
            classYearFilterBackground,
            classYearFilterText
        )

        bus.post(ClearClassYearFilterEvent())
    }

    /**
     * Unlike company and industry, class-year opens its picker directly, with no bus round trip.
     * It also overwrites the shared sheet field with a new sheet on every tap.
     */
    @OnClick(R.id.filter_class_year)
    fun onFilterClassYearClicked() {
        advanceSearchItemBottomSheet = AdvancedSearchItemSelectionBottomSheetFragment(AdvancedSearchItemSelectionBottomSheetFragment.CLASS_YEAR)
        advanceSearchItemBottomSheet!!.show(
            activity.supportFragmentManager,
            advanceSearchItemBottomSheet!!.tag
        )
    }

    /**
     * Must only be called while a sheet is held in the shared field. The `!!` throws if it is
     * null, for example right after a company or industry tap cleared it and before the list
     * arrived.
     */
    fun dismissAdvancedSearchBottomSheet() {
        advanceSearchItemBottomSheet!!.dismiss()
    }

    /**
     * Same precondition: a shared-by sheet must currently be held.
     */
    fun dismissSharedByBottomSheet() {
        sharedByBottomSheet!!.dismiss()
    }

    /**
     * Shows the chosen year in the chip's active style. The close icon takes the dropdown's place.
     */
    fun updateClassFilter(classYear: String?) {
        classYearFilterText.text = classYear
        classYearFilterDropdown.visibility = View.GONE
        setUpFilterView(
            true,
            classYearFilterClose,
            classYearFilterBackground,
            classYearFilterText
        )
    }

    /**
     * Clears the shared sheet field before asking for companies. That way the first
     * showCompaniesBottomSheet call opens a new company sheet, and later pages go to that sheet.
     */
    @OnClick(R.id.filter_company)
    fun onFilterCompanyClicked() {
        advanceSearchItemBottomSheet = null
        bus.post(OpenSearchCompaniesEvent())
    }

    @OnClick(R.id.filter_company_close)
    fun onFilterCompanyClose() {
        searchAdapter = null
        companyFilterText.setText(R.string.company)
        companyFilterDropdown.visibility = View.VISIBLE
        setUpFilterView(
            false,
            companyFilterClose,
            companyFilterBackground,
            companyFilterText
        )

        bus.post(ClearCompanyFilterEvent())
    }

    /**
     * When no sheet is held, this creates a company sheet, loads the list and shows it. When one
     * is held, the list goes to addCompanies on that sheet, which is how further pages reach an
     * open picker.
     */
    fun showCompaniesBottomSheet(companies: List<Company>?) {
        if (advanceSearchItemBottomSheet == null) {
            advanceSearchItemBottomSheet = AdvancedSearchItemSelectionBottomSheetFragment(AdvancedSearchItemSelectionBottomSheetFragment.COMPANY)
            advanceSearchItemBottomSheet!!.setCompanies(companies)
            advanceSearchItemBottomSheet!!.show(
                activity.supportFragmentManager,
                advanceSearchItemBottomSheet!!.tag
            )
        } else {
            advanceSearchItemBottomSheet!!.addCompanies(companies)
        }
    }

    /**
     * Shows the chosen company in the chip's active style.
     */
    fun updateCompanyFilter(displayName: String?) {
        companyFilterText.text = displayName
        companyFilterDropdown.visibility = View.GONE
        setUpFilterView(
            true,
            companyFilterClose,
            companyFilterBackground,
            companyFilterText
        )
    }

    /**
     * Clears the community sheet field so the list that SearchCommunityEvent brings back opens a
     * new sheet.
     */
    @OnClick(R.id.filter_community)
    fun onFilterCommunityClicked() {
        memberCommunitiesBottomSheetFragment = null
        bus.post(SearchCommunityEvent())
    }

    /**
     * The first call creates the sheet, passing currentlyActivePk, which is only used at creation.
     * Later calls hand the whole list to setCommunities on the open sheet instead of appending.
     */
    fun showCommunitiesBottomSheet(communities: List<Community>, currentlyActivePk: Int?) {
        if (memberCommunitiesBottomSheetFragment != null) {
            memberCommunitiesBottomSheetFragment!!.setCommunities(communities.toMutableList())
        } else {
            memberCommunitiesBottomSheetFragment = MemberCommunitiesBottomSheetFragment(
                currentlyActivePk,
                communities.toMutableList()
            )
            memberCommunitiesBottomSheetFragment!!.show(
                activity.supportFragmentManager,
                memberCommunitiesBottomSheetFragment!!.tag
            )
        }
    }

    /**
     * Shows the chosen community in the chip's active style.
     */
    fun updateCommunityFilter(displayName: String?) {
        communityFilterText.text = displayName
        communityFilterDropdown.visibility = View.GONE
        setUpFilterView(
            true,
            communityFilterClose,
            communityFilterBackground,
            communityFilterText
        )
    }

    /**
     * Resets only the chip's look. Unlike onFilterCommunityClose, it neither drops an adapter nor
     * posts an event, so it suits a clear that started elsewhere.
     */
    fun clearCommunityFilter() {
        communityFilterText.setText(R.string.community)
        communityFilterDropdown.visibility = View.VISIBLE
        setUpFilterView(
            false,
            communityFilterClose,
            communityFilterBackground,
            communityFilterText
        )
    }

    /**
     * Drops searchAdapter, resets the chip through clearCommunityFilter, and then posts the clear.
     */
    @OnClick(R.id.filter_community_close)
    fun onFilterCommunityClose() {
        searchAdapter = null
        clearCommunityFilter()

        bus.post(ClearCommunityFilterEvent())
    }

    /**
     * Current-city and hometown both post SearchLocationsEvent and differ only in the
     * SearchResultsModel constant passed.
     */
    @OnClick(R.id.filter_current_city)
    fun onFilterCurrentCityClicked() {
        bus.post(SearchLocationsEvent(SearchResultsModel.CURRENT_CITY_LOCATION))
    }

    /**
     * Shows the chosen city in the chip's active style.
     */
    fun updateCurrentCityFilter(displayName: String?) {
        currentCityFilterText.text = displayName
        currentCityFilterDropdown.visibility = View.GONE
        setUpFilterView(
            true,
            currentCityFilterClose,
            currentCityFilterBackground,
            currentCityFilterText
        )
    }

    /**
     * Posts the same ClearLocationFilterEvent that the hometown and location closes post.
     */
    @OnClick(R.id.filter_current_city_close)
    fun onFilterCurrentCityClose() {
        searchAdapter = null
        currentCityFilterText.setText(R.string.current_city)
        currentCityFilterDropdown.visibility = View.VISIBLE
        setUpFilterView(
            false,
            currentCityFilterClose,
            currentCityFilterBackground,
            currentCityFilterText
        )

        bus.post(ClearLocationFilterEvent())
    }

    /**
     * Asks for a location search tagged as hometown.
     */
    @OnClick(R.id.filter_hometown)
    fun onFilterHometownClicked() {
        bus.post(SearchLocationsEvent(SearchResultsModel.HOMETOWN_LOCATION))
    }

    /**
     * Shows the chosen hometown in the chip's active style.
     */
    fun updateHometownFilter(displayName: String?) {
        hometownFilterText.text = displayName
        hometownFilterDropdown.visibility = View.GONE
        setUpFilterView(
            true,
            hometownFilterClose,
            hometownFilterBackground,
            hometownFilterText
        )
    }

    /**
     * Hometown close resets its own chip but posts the shared location clear event.
     */
    @OnClick(R.id.filter_hometown_close)
    fun onFilterHometownClose() {
        searchAdapter = null
        hometownFilterText.setText(R.string.hometown)
        hometownFilterDropdown.visibility = View.VISIBLE
        setUpFilterView(
            false,
            hometownFilterClose,
            hometownFilterBackground,
            hometownFilterText
        )

        bus.post(ClearLocationFilterEvent())
    }

    /**
     * Same pattern as the company tap: it clears the shared sheet field so the industries list
     * opens a new sheet.
     */
    @OnClick(R.id.filter_industry)
    fun onFilterIndustryClicked() {
        advanceSearchItemBottomSheet = null
        bus.post(OpenSearchIndustriesEvent())
    }

    /**
     * Resets the industry chip and drops searchAdapter before posting the clear.
     */
    @OnClick(R.id.filter_industry_close)
    fun onFilterIndustryClose() {
        searchAdapter = null
        industryFilterText.setText(R.string.industry)
        industryFilterDropdown.visibility = View.VISIBLE
        setUpFilterView(
            false,
            industryFilterClose,
            industryFilterBackground,
            industryFilterText
        )

        bus.post(ClearIndustryFilterEvent())
    }

    /**
     * When no sheet is held, this creates an industry sheet, loads the list and shows it. When one
     * is held, the list goes to addIndustries on that sheet.
     */
    fun showIndustriesBottomSheet(industries: List<Industry>?) {
        if (advanceSearchItemBottomSheet == null) {
            advanceSearchItemBottomSheet = AdvancedSearchItemSelectionBottomSheetFragment(AdvancedSearchItemSelectionBottomSheetFragment.INDUSTRY)
            advanceSearchItemBottomSheet!!.setIndustries(industries)
            advanceSearchItemBottomSheet!!.show(
                activity.supportFragmentManager,
                advanceSearchItemBottomSheet!!.tag
            )
        } else {
            advanceSearchItemBottomSheet!!.addIndustries(industries)
        }
    }

    /**
     * Shows the chosen industry in the chip's active style.
     */
    fun updateIndustryFilter(displayName: String?) {
        industryFilterText.text = displayName
        industryFilterDropdown.visibility = View.GONE
        setUpFilterView(
            true,
            industryFilterClose,
            industryFilterBackground,
            industryFilterText
        )
    }

    /**
     * In EVENT mode, the your-rafts, your-channels and your-groups chips exclude one another, so
     * turning this one on restyles the other two as off, and the posts adapter is dropped. Only
     * their look changes; no clear events are posted for them. In other modes, only searchAdapter
     * is dropped.
     */
    @OnClick(R.id.filter_your_rafts)
    fun onFilterYourRaftsClicked() {
        setUpFilterView(true, yourRaftsFilterClose, yourRaftsFilterBackground, yourRaftsFilterText)

        if (mode == SearchType.EVENT.toString()) {
            searchPostsAdapter = null
            setUpFilterView(
                false,
                yourChannelsFilterClose,
                yourChannelsFilterBackground,
                yourChannelsFilterText
            )

            setUpFilterView(
                false,
                yourGroupsFilterClose,
                yourGroupsFilterBackground,
                yourGroupsFilterText
            )
        } else {
            searchAdapter = null
        }
        bus.post(SearchYourRaftsEvent())
    }

    /**
     * Drops both searchAdapter and searchPostsAdapter, because this chip shows in modes served by
     * each.
     */
    @OnClick(R.id.filter_your_rafts_close)
    fun onFilterYourRaftsClose() {
        searchAdapter = null
        searchPostsAdapter = null
        setUpFilterView(
            false,
            yourRaftsFilterClose,
            yourRaftsFilterBackground,
            yourRaftsFilterText
        )

        bus.post(ClearYourRaftsFilterEvent())
    }

    /**
     * In EVENT mode, this turns off the your-rafts and your-channels chips. In CHAT_MESSAGE mode,
     * only your-channels is turned off and the messages adapter is dropped. Other modes drop
     * searchAdapter.
     */
    @OnClick(R.id.filter_your_groups)
    fun onFilterYourGroupsClicked() {
        setUpFilterView(
            true,
            yourGroupsFilterClose,
            yourGroupsFilterBackground,
            yourGroupsFilterText
        )

        if (mode == SearchType.EVENT.toString()) {
            searchPostsAdapter = null
            setUpFilterView(
                false,
                yourRaftsFilterClose,
                yourRaftsFilterBackground,
                yourRaftsFilterText
            )

            setUpFilterView(
                false,
                yourChannelsFilterClose,
                yourChannelsFilterBackground,
                yourChannelsFilterText
            )
        } else if (mode == SearchType.CHAT_MESSAGE.toString()) {
            searchMessagesAdapter = null
            setUpFilterView(
                false,
                yourChannelsFilterClose,
                yourChannelsFilterBackground,
                yourChannelsFilterText
            )
        } else {
            searchAdapter = null
        }
        bus.post(SearchYourGroupsEvent())
    }

    /**
     * Like the other "your" closes, it drops searchAdapter and searchPostsAdapter but leaves
     * searchMessagesAdapter, although the chip also shows in CHAT_MESSAGE mode.
     */
    @OnClick(R.id.filter_your_groups_close)
    fun onFilterYourGroupsClose() {
        searchAdapter = null
        searchPostsAdapter = null
        setUpFilterView(
            false,
            yourGroupsFilterClose,
            yourGroupsFilterBackground,
            yourGroupsFilterText
        )

        bus.post(ClearYourGroupsFilterEvent())
    }

    /**
     * The mirror of onFilterYourGroupsClicked. In EVENT mode, your-rafts and your-groups are
     * turned off. In CHAT_MESSAGE mode, only your-groups is turned off.
     */
    @OnClick(R.id.filter_your_channels)
    fun onFilterYourChannelsClicked() {
        setUpFilterView(
            true,
            yourChannelsFilterClose,
            yourChannelsFilterBackground,
            yourChannelsFilterText
        )

        if (mode == SearchType.EVENT.toString()) {
            searchPostsAdapter = null
            setUpFilterView(
                false,
                yourRaftsFilterClose,
                yourRaftsFilterBackground,
                yourRaftsFilterText
            )

            setUpFilterView(
                false,
                yourGroupsFilterClose,
                yourGroupsFilterBackground,
                yourGroupsFilterText
            )
        } else if (mode == SearchType.CHAT_MESSAGE.toString()) {
            searchMessagesAdapter = null
            setUpFilterView(
                false,
                yourGroupsFilterClose,
                yourGroupsFilterBackground,
                yourGroupsFilterText
            )
        } else {
            searchAdapter = null
        }
        bus.post(SearchYourChannelsEvent())
    }

    /**
     * Drops searchAdapter and searchPostsAdapter, restyles the chip as off, and posts the clear.
     */
    @OnClick(R.id.filter_your_channels_close)
    fun onFilterYourChannelsClose() {
        searchAdapter = null
        searchPostsAdapter = null
        setUpFilterView(
            false,
            yourChannelsFilterClose,
            yourChannelsFilterBackground,
            yourChannelsFilterText
        )

        bus.post(ClearYourChannelsFilterEvent())
    }

    /**
     * A toggle with no picker, shown only in USER mode, so only searchAdapter needs dropping.
     */
    @OnClick(R.id.filter_online_now)
    fun onFilterOnlineNowClicked() {
        searchAdapter = null
        setUpFilterView(
            true,
            onlineNowFilterClose,
            onlineNowFilterBackground,
            onlineNowFilterText
        )

        bus.post(SearchOnlineNowEvent())
    }

    /**
     * Turns the online-now toggle off and drops searchAdapter so the refreshed list replaces the
     * old one.
     */
    @OnClick(R.id.filter_online_now_close)
    fun onFilterOnlineNowClose() {
        searchAdapter = null
        setUpFilterView(
            false,
            onlineNowFilterClose,
            onlineNowFilterBackground,
            onlineNowFilterText
        )

        bus.post(ClearOnlineNowFilterEvent())
    }

    /**
     * The chip is visible only in RAFT and EVENT modes, so the else branch in practice means event
     * locations.
     */
    @OnClick(R.id.filter_location)
    fun onFilterLocationClicked() {
        if (mode == SearchType.RAFT.toString()) {
            bus.post(SearchLocationsEvent(SearchResultsModel.RAFT_LOCATION))
        } else {
            bus.post(SearchLocationsEvent(SearchResultsModel.EVENT_LOCATION))
        }
    }

    /**
     * The only method that labels the location chip, so it is used for both raft and event
     * locations despite its name.
     */
    fun updateRaftLocationFilter(displayName: String?) {
        locationFilterText.text = displayName
        locationFilterDropdown.visibility = View.GONE
        setUpFilterView(
            true,
            locationFilterClose,
            locationFilterBackground,
            locationFilterText
        )
    }

    /**
     * Drops both adapters, because the chip serves both raft and event results.
     */
    @OnClick(R.id.filter_location_close)
    fun onFilterLocationClose() {
        searchAdapter = null
        searchPostsAdapter = null
        locationFilterText.setText(R.string.location)
        locationFilterDropdown.visibility = View.VISIBLE
        setUpFilterView(
            false,
            locationFilterClose,
            locationFilterBackground,
            locationFilterText
        )

        bus.post(ClearLocationFilterEvent())
    }

    /**
     * Only posts the request; the chosen topic comes back through showSelectedTopic.
     */
    @OnClick(R.id.filter_topic)
    fun onFilterTopicsClicked() {
        bus.post(SearchFilterTopicsEvent())
    }

    /**
     * Shows the chosen topic in the chip's active style.
     */
    fun showSelectedTopic(displayName: String?) {
        topicFilterText.text = displayName
        topicFilterDropdown.visibility = View.GONE
        setUpFilterView(
            true,
            topicFilterClose,
            topicFilterBackground,
            topicFilterText
        )
    }

    /**
     * Topic shows in POST, RAFT, RAFT_CHANNEL and EVENT modes, so both searchAdapter and
     * searchPostsAdapter are dropped.
     */
    @OnClick(R.id.filter_topic_close)
    fun onFilterTopicsClose() {
        searchAdapter = null
        searchPostsAdapter = null
        topicFilterText.setText(R.string.topics)
        topicFilterDropdown.visibility = View.VISIBLE
        setUpFilterView(
            false,
            topicFilterClose,
            topicFilterBackground,
            topicFilterText
        )

        bus.post(ClearTopicsFilterEvent())
    }

    /**
     * A toggle shown only in EVENT mode. The icon is hidden while the toggle is on, and the posts
     * adapter is dropped so the filtered events replace the list.
     */
    @OnClick(R.id.filter_interested)
    fun onFilterInterestedClicked() {
        searchPostsAdapter = null
        interestedFilterIcon.visibility = View.GONE
        setUpFilterView(
            true,
            interestedFilterClose,
            interestedFilterBackground,
            interestedFilterText
        )

        bus.post(SearchInterestedEvent())
    }

    /**
     * Restores the icon and the inactive look, and drops the posts adapter before posting the
     * clear.
     */
    @OnClick(R.id.filter_interested_close)
    fun onFilterInterestedClose() {
        searchPostsAdapter = null
        interestedFilterIcon.visibility = View.VISIBLE
        setUpFilterView(
            false,
            interestedFilterClose,
            interestedFilterBackground,
            interestedFilterText
        )

        bus.post(ClearInterestedFilterEvent())
    }

    /**
     * A new sheet is built on every tap and is given the current `mode`. The sheet is not kept, so
     * no dismiss method here refers to it.
     */
    @OnClick(R.id.filter_date)
    fun onFilterDateClicked() {
        val bottomSheet = EventDateFilterBottomSheetFragment(mode)
        bottomSheet.show(activity.supportFragmentManager, bottomSheet.tag)
    }

    /**
     * Shows the chosen date label in the chip's active style.
     */
    fun displayDateFilter(displayName: String?) {
        dateFilterText.text = displayName
        dateFilterDropdown.visibility = View.GONE
        setUpFilterView(
            true,
            dateFilterClose,
            dateFilterBackground,
            dateFilterText
        )
    }

    /**
     * Date also shows in CHAT_MESSAGE mode, but only the posts adapter is dropped here.
     */
    @OnClick(R.id.filter_date_close)
    fun onFilterDateClose() {
        searchPostsAdapter = null
        dateFilterText.setText(R.string.date)
        dateFilterDropdown.visibility = View.VISIBLE
        setUpFilterView(
            false,
            dateFilterClose,
            dateFilterBackground,
            dateFilterText
        )

        bus.post(ClearDateFilterEvent())
    }

    /**
     * Clears the sheet field so the profiles that OpenSharedByEvent brings back open a new sheet.
     */
    @OnClick(R.id.filter_shared_by)
    fun onFilterSharedByClicked() {
        sharedByBottomSheet = null
        bus.post(OpenSharedByEvent())
    }

    /**
     * Drops both the posts and messages adapters, because the chip appears in POST, EVENT and
     * CHAT_MESSAGE modes.
     */
    @OnClick(R.id.filter_shared_by_close)
    fun onFilterSharedByClose() {
        searchPostsAdapter = null
        searchMessagesAdapter = null

        sharedByFilterText.setText(R.string.shared_by)
        sharedByFilterDropdown.visibility = View.VISIBLE
        setUpFilterView(
            false,
            sharedByFilterClose,
            sharedByFilterBackground,
            sharedByFilterText
        )

        bus.post(ClearSharedByFilterEvent())
    }

    /**
     * When no sheet is held, this creates one with the profiles and shows it. When one is held,
     * further profiles go to addProfiles on it.
     */
    fun showSharedByBottomSheet(profiles: List<Profile>?) {
        if (sharedByBottomSheet == null) {
            sharedByBottomSheet = SharedByBottomSheetFragment(profiles)
            sharedByBottomSheet!!.show(activity.supportFragmentManager, sharedByBottomSheet!!.tag)
        } else {
            sharedByBottomSheet!!.addProfiles(profiles)
        }
    }

    /**
     * Shows the chosen sharer in the chip's active style.
     */
    fun updateSharedByFilter(displayName: String?) {
        sharedByFilterText.text = displayName
        sharedByFilterDropdown.visibility = View.GONE
        setUpFilterView(
            true,
            sharedByFilterClose,
            sharedByFilterBackground,
            sharedByFilterText
        )
    }

    /**
     * A toggle shown in POST and CHAT_MESSAGE modes, so both of those adapters are dropped before
     * the event is posted.
     */
    @OnClick(R.id.filter_bookmarked)
    fun onFilterBookmarkedClicked() {
        searchPostsAdapter = null
        searchMessagesAdapter = null
        bookmarkedFilterIcon.visibility = View.GONE
        setUpFilterView(
            true,
            bookmarkedFilterClose,
            bookmarkedFilterBackground,
            bookmarkedFilterText
        )

        bus.post(SearchBookmarkedEvent())
    }

    /**
     * Restores the icon and the inactive look, and drops the same two adapters as the tap.
     */
    @OnClick(R.id.filter_bookmarked_close)
    fun onFilterBookmarkedClose() {
        searchPostsAdapter = null
        searchMessagesAdapter = null
        bookmarkedFilterIcon.visibility = View.VISIBLE
        setUpFilterView(
            false,
            bookmarkedFilterClose,
            bookmarkedFilterBackground,
            bookmarkedFilterText
        )

        bus.post(ClearBookmarkedFilterEvent())
    }

    /**
     * Restores every sub-filter chip to its default label and inactive look. It posts nothing, and
     * it does not change adapters or chip visibility, so callers handle those.
     */
    fun clearSubFilters() {
        classYearFilterText.setText(R.string.class_year)
        classYearFilterDropdown.visibility = View.VISIBLE
        setUpFilterView(false, classYearFilterClose, classYearFilterBackground, classYearFilterText)

        companyFilterText.setText(R.string.company)
        companyFilterDropdown.visibility = View.VISIBLE
        setUpFilterView(false, companyFilterClose, companyFilterBackground, companyFilterText)

        communityFilterText.setText(activity.getString(R.string.community))
        communityFilterDropdown.visibility = View.VISIBLE
        setUpFilterView(
            false,
            communityFilterClose,
            communityFilterBackground,
            communityFilterText
        )

        currentCityFilterText.setText(R.string.current_city)
        currentCityFilterDropdown.visibility = View.VISIBLE
        setUpFilterView(
            false,
            currentCityFilterClose,
            currentCityFilterBackground,
            currentCityFilterText
        )

        hometownFilterText.setText(R.string.hometown)
        hometownFilterDropdown.visibility = View.VISIBLE
        setUpFilterView(false, hometownFilterClose, hometownFilterBackground, hometownFilterText)

        industryFilterText.setText(R.string.industry)
        industryFilterDropdown.visibility = View.VISIBLE
        setUpFilterView(false, industryFilterClose, industryFilterBackground, industryFilterText)

        setUpFilterView(false, yourRaftsFilterClose, yourRaftsFilterBackground, yourRaftsFilterText)

        setUpFilterView(
            false,
            onlineNowFilterClose,
            onlineNowFilterBackground,
            onlineNowFilterText
        )

        setUpFilterView(
            false,
            yourGroupsFilterClose,
            yourGroupsFilterBackground,
            yourGroupsFilterText
        )

        locationFilterText.setText(R.string.location)
        locationFilterDropdown.visibility = View.VISIBLE
        setUpFilterView(false, locationFilterClose, locationFilterBackground, locationFilterText)

        topicFilterText.setText(R.string.topics)
        topicFilterDropdown.visibility = View.VISIBLE
        setUpFilterView(false, topicFilterClose, topicFilterBackground, topicFilterText)

        sharedByFilterText.setText(R.string.shared_by)
        sharedByFilterDropdown.visibility = View.VISIBLE
        setUpFilterView(false, sharedByFilterClose, sharedByFilterBackground, sharedByFilterText)

        dateFilterText.setText(R.string.date)
        dateFilterDropdown.visibility = View.VISIBLE
        setUpFilterView(false, dateFilterClose, dateFilterBackground, dateFilterText)

        interestedFilterIcon.visibility = View.VISIBLE

        setUpFilterView(
            false,
            interestedFilterClose,
            interestedFilterBackground,
            interestedFilterText
        )

        setUpFilterView(
            false,
            yourChannelsFilterClose,
            yourChannelsFilterBackground,
            yourChannelsFilterText
        )

        bookmarkedFilterIcon.visibility = View.VISIBLE
        setUpFilterView(
            false,
            bookmarkedFilterClose,
            bookmarkedFilterBackground,
            bookmarkedFilterText
        )
    }

    /**
     * Requires both searchAdapter and room to be non-null; `!!` throws otherwise.
     */
    fun refreshRoom(room: Room?) {
        searchAdapter!!.updateChatRoom(room!!)
    }

    /**
     * Requires searchAdapter to be set, as it is after a people, raft, channel or group batch.
     */
    fun refreshRaft(raft: Raft) {
        searchAdapter!!.updateRaft(raft)
    }

    /**
     * The shared shape of the set* methods: set the footers, then either build a new adapter from
     * the first batch or append to the held one. The recycler's adapter is cleared before the new
     * one is attached, so the old adapter is detached first.
     */
    fun setSearchResults(results: List<SearchResult>) {
        peopleFooter.visibility = View.GONE
        raftsFooter.visibility = View.GONE
        pmgFooter.visibility = View.GONE

        if (searchAdapter == null) {
            // The empty-state view is only decided on the first batch. An empty later page never
            // shows "no results".
            checkNoResults(results)

            resultsRecycler.adapter = null
            searchAdapter = WildcardSearchAdapter(activity, results, false)
            resultsRecycler.adapter = searchAdapter
        } else {
            searchAdapter!!.addSearchResults(results.toMutableList())
        }
    }

    /**
     * Same build-or-append flow, with the people footer shown.
     */
    fun setSearchPeople(profiles: List<Profile>) {
        peopleFooter.visibility = View.VISIBLE
        raftsFooter.visibility = View.GONE
        pmgFooter.visibility = View.GONE

        if (searchAdapter == null) {
            checkNoResults(profiles)

            resultsRecycler.adapter = null
            searchAdapter = WildcardSearchAdapter(activity, profiles, false)
            resultsRecycler.adapter = searchAdapter
        } else {
            searchAdapter!!.addProfiles(profiles.toMutableList())
        }
    }

    /**
     * The rafts footer is shown only when the own profile is pro, has an active community, and
     * that community does not restrict raft creation. For example, a pro user whose community has
     * the restriction flag set gets GONE. While ownProfile is null, the footer keeps its previous
     * visibility.
     */
    fun setSearchRafts(rafts: List<Raft>) {
        if (ownProfile != null) {
            val enableCreateButton = ownProfile!!.isPro && ownProfile?.activeCommunity != null
                && !ownProfile!!.activeCommunity!!.isRestrictAllRaftCreation

            raftsFooter.visibility = if (enableCreateButton) View.VISIBLE else View.GONE
        }

        peopleFooter.visibility = View.GONE
        pmgFooter.visibility = View.GONE

        if (searchAdapter == null) {
            checkNoResults(rafts)

            resultsRecycler.adapter = null
            searchAdapter = WildcardSearchAdapter(activity, rafts, false)
            resultsRecycler.adapter = searchAdapter
        } else {
            searchAdapter!!.addRafts(rafts.toMutableList())
        }
    }

    /**
     * Same flow as setSearchPMG, but with every footer hidden.
     */
    fun setSearchRooms(rooms: List<Room>) {
        raftsFooter.visibility = View.GONE
        peopleFooter.visibility = View.GONE
        pmgFooter.visibility = View.GONE

        if (searchAdapter == null) {
            checkNoResults(rooms)

            resultsRecycler.adapter = null
            searchAdapter = WildcardSearchAdapter(activity, rooms, false)
            resultsRecycler.adapter = searchAdapter
        } else {
            searchAdapter!!.addRooms(rooms.toMutableList())
        }
    }

    /**
     * Shows the empty-state view only for an empty list. The label is filled with the current
     * query text even when the view stays hidden.
     */
    private fun checkNoResults(results: List<*>) {
        binding.noResultsView.visibility = if (results.isEmpty()) View.VISIBLE else View.GONE
        binding.noResultsLabel.text =
            activity.getString(R.string.no_results_query, query.text.toString())
    }

    /**
     * Group results: the same room adapter flow as setSearchRooms, but with the group footer
     * shown.
     */
    fun setSearchPMG(rooms: List<Room>) {
        pmgFooter.visibility = View.VISIBLE
        raftsFooter.visibility = View.GONE
        peopleFooter.visibility = View.GONE

        if (searchAdapter == null) {
            checkNoResults(rooms)

            resultsRecycler.adapter = null
            searchAdapter = WildcardSearchAdapter(activity, rooms, false)
            resultsRecycler.adapter = searchAdapter
        } else {
            searchAdapter!!.addRooms(rooms.toMutableList())
        }
    }

    /**
     * Unlike the other set* methods, the adapter is created empty and configured for search
     * display. Every batch, including the first, then goes through addMessagesHistory.
     */
    fun setSearchMessages(messages: List<MessageDetail>) {
        raftsFooter.visibility = View.GONE
        peopleFooter.visibility = View.GONE
        pmgFooter.visibility = View.GONE

        if (searchMessagesAdapter == null) {
            checkNoResults(messages)

            resultsRecycler.adapter = null
            // Passes this class as the listener, so the overrides below handle taps inside message
            // rows.
            searchMessagesAdapter = ChatMessagesAdapter(activity, this, false)
            searchMessagesAdapter!!.ownProfile = ownProfile
            searchMessagesAdapter!!.hideDates = true
            searchMessagesAdapter!!.hideMessageOptions = true
            searchMessagesAdapter!!.searchMode = true
            resultsRecycler.adapter = searchMessagesAdapter
        }
        searchMessagesAdapter!!.addMessagesHistory(messages.toMutableList())
    }

    /**
     * Posts and events: the adapter is built from the first batch, and taps are forwarded to
     * callbackPostClicked. Later batches go through add.
     */
    fun setSearchPosts(posts: List<Post>) {
        raftsFooter.visibility = View.GONE
        peopleFooter.visibility = View.GONE
        pmgFooter.visibility = View.GONE

        if (searchPostsAdapter == null) {
            checkNoResults(posts)

            resultsRecycler.adapter = null
            searchPostsAdapter = PostsAdapter(activity, ownProfile, posts, true) {
                callbackPostClicked(it)
            }
            resultsRecycler.adapter = searchPostsAdapter
        } else {
            searchPostsAdapter!!.add(posts.toMutableList())
        }
    }

    /**
     * Posts through BusProvider's instance directly instead of the inherited `bus`, sending the
     * author's pk, name and image url.
     */
    override fun onUserProfileClicked(author: Profile) {
        BusProvider.getInstance().post(
            ProfileClicked(
                author.pk,
                author.name,
                author.profileImage.url
            )
        )
    }

    /**
     * Opens a post quoted inside a message result, using the same PostClicked event type.
     */
    override fun onOpenPostDetail(post: Post) {
        BusProvider.getInstance().post(PostClicked(post, false))
    }

    /**
     * Search results give no action for a double-tap on a message.
     */
    override fun onDoubleClickMessage(message: MessageDetail) {
        //no-op
    }

    /**
     * Message paging comes from the recycler scroll listener set up in initQuery, so the adapter's
     * own history request is ignored.
     */
    override fun onLoadMoreHistory() {
        //no-op
    }

    override fun openMessageOptionsDialog(message: MessageDetail) {
        //no-op
    }

    override fun goToQuotedMessage(messagePk: Int) {
        //no-op
    }

    /**
     * Reads coordinate index 0 as longitude and index 1 as latitude. The extra keys must match the
     * ones LocationMapActivity reads.
     */
    override fun onShowEventLocation(event: Location) {
        val intent = Intent(activity, LocationMapActivity::class.java)
        intent.putExtra("longitude", event.geo.coordinates[0].toDouble())
        intent.putExtra("latitude", event.geo.coordinates[1].toDouble())
        intent.putExtra("location_name", event.name)
        activity.startActivity(intent)
    }

    /**
     * Forwards the chosen poll option pk as VotePollEvent.
     */
    override fun voteOnPollOption(pollOptionPk: Int) {
        bus.post(VotePollEvent(pollOptionPk))
    }

    /**
     * The Long pk is narrowed with toInt, which keeps only the low 32 bits, so a pk above
     * Int.MAX_VALUE would arrive changed.
     */
    override fun removeMyVote(pollOptionPk: Long) {
        bus.post(RemoveVotePollEvent(pollOptionPk.toInt()))
    }

    /**
     * Requires the messages adapter and the poll to be non-null, so it only applies while message
     * results are shown.
     */
    fun updateMessagePoll(messagePk: Int, poll: Poll?) {
        searchMessagesAdapter!!.updatePoll(messagePk, poll!!)
    }

    /**
     * Drops all three adapters so the next batch of any kind starts a new list. The recycler keeps
     * showing the old adapter until that batch arrives.
     */
    fun resetAdapter() {
        searchAdapter = null
        searchPostsAdapter = null
        searchMessagesAdapter = null
    }
}
