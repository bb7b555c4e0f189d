/*
 * Runs the search screen. Each initialize overload sets its starting filters on the model and
 * calls start. start gives the view the query and mode, stores the mode and loads the first page.
 * Main-filter events run the model's search for that type after resetting paging. Most sub-filter
 * events (class year, company, industry, community, flags, shared by, date, topics, locations)
 * change model fields and call refresh, which also empties the view's lists. Each search begun
 * through newSearch shows the wait overlay, and the matching success or failure event closes it.
 * Picker bottom sheets are filled from model answers on the bus, and join, channel and poll
 * actions in the results are relayed to the model.
 */
package com.dorralia.raftr.mvp.presenter.fragment

import android.app.DatePickerDialog
import android.view.View
import com.squareup.otto.Subscribe
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Location
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.Topic
import com.dorralia.raftr.api.entities.profile.Community
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.base.BasePresenter
import com.dorralia.raftr.events.CancelRequestClickedEvent
import com.dorralia.raftr.events.FetchPeopleFailedEvent
import com.dorralia.raftr.events.FetchPeopleSuccessEvent
import com.dorralia.raftr.events.JoinChannelClicked
import com.dorralia.raftr.events.JoinPrivateChannelClicked
import com.dorralia.raftr.events.NavigateChannelNotMemberEvent
import com.dorralia.raftr.events.RoomInteractionSuccessEvent
import com.dorralia.raftr.events.SearchRaftsFailed
import com.dorralia.raftr.events.SearchRaftsSuccess
import com.dorralia.raftr.events.createmessage.SearchCommunitiesEvent
import com.dorralia.raftr.events.createmessage.SelectedMemberCommunityEvent
import com.dorralia.raftr.events.eventsmap.DateFilterSelectedEvent
import com.dorralia.raftr.events.filtertopics.GetTopicFailedEvent
import com.dorralia.raftr.events.filtertopics.GetTopicsSuccessEvent
import com.dorralia.raftr.events.placeselector.CurrentPlacesResultEvent
import com.dorralia.raftr.events.placeselector.PredictionsResultEvent
import com.dorralia.raftr.events.placeselector.SearchPlacesEvent
import com.dorralia.raftr.events.posts.PollVoteFailedEvent
import com.dorralia.raftr.events.profile.ReferralClickedEvent
import com.dorralia.raftr.events.raftfp.JoinBannedRaftFailedEvent
import com.dorralia.raftr.events.raftfp.JoinBannedRaftRoomFailedEvent
import com.dorralia.raftr.events.raftfp.JoinRaftFailedEvent
import com.dorralia.raftr.events.raftfp.JoinRaftRoomFailedEvent
import com.dorralia.raftr.events.raftinfo.LoadMoreSuggestedLocationsEvent
import com.dorralia.raftr.events.raftinfo.MyCurrentLocationClickedEvent
import com.dorralia.raftr.events.raftinfo.RaftLocationSelectedEvent
import com.dorralia.raftr.events.raftinfo.SuggestLocationsPageSuccessEvent
import com.dorralia.raftr.events.raftinfo.SuggestLocationsSuccessEvent
import com.dorralia.raftr.events.raftinfo.SuggestedLocationsFailedEvent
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
import com.dorralia.raftr.events.search.FetchSharedByProfilesSuccessEvent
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
import com.dorralia.raftr.events.search.PollVoteSuccessEvent
import com.dorralia.raftr.events.search.RemoveVotePollEvent
import com.dorralia.raftr.events.search.SearchBookmarkedEvent
import com.dorralia.raftr.events.search.SearchCommunitiesSuccessEvent
import com.dorralia.raftr.events.search.SearchCommunityEvent
import com.dorralia.raftr.events.search.SearchCompaniesEvent
import com.dorralia.raftr.events.search.SearchCompaniesSuccessEvent
import com.dorralia.raftr.events.search.SearchCompanySelectedEvent
import com.dorralia.raftr.events.search.SearchFailedEvent
import com.dorralia.raftr.events.search.SearchFilterTopicsEvent
import com.dorralia.raftr.events.search.SearchIndustriesEvent
import com.dorralia.raftr.events.search.SearchIndustriesSuccessEvent
import com.dorralia.raftr.events.search.SearchIndustrySelectedEvent
import com.dorralia.raftr.events.search.SearchInterestedEvent
import com.dorralia.raftr.events.search.SearchJoinRaftClicked
import com.dorralia.raftr.events.search.SearchJoinRaftInteractionEvent
import com.dorralia.raftr.events.search.SearchLocationsEvent
import com.dorralia.raftr.events.search.SearchMessagesFailedEvent
import com.dorralia.raftr.events.search.SearchMessagesSuccessEvent
import com.dorralia.raftr.events.search.SearchOnlineNowEvent
import com.dorralia.raftr.events.search.SearchPMGFailedEvent
import com.dorralia.raftr.events.search.SearchPMGSuccessEvent
import com.dorralia.raftr.events.search.SearchPostsFailedEvent
import com.dorralia.raftr.events.search.SearchPostsSuccessEvent
import com.dorralia.raftr.events.search.SearchQueryChangedEvent
import com.dorralia.raftr.events.search.SearchRoomsFailedEvent
import com.dorralia.raftr.events.search.SearchRoomsSuccessEvent
import com.dorralia.raftr.events.search.SearchSharedByProfilesEvent
import com.dorralia.raftr.events.search.SearchSuccessEvent
import com.dorralia.raftr.events.search.SearchYourChannelsEvent
import com.dorralia.raftr.events.search.SearchYourGroupsEvent
import com.dorralia.raftr.events.search.SearchYourRaftsEvent
import com.dorralia.raftr.events.search.SharedBySelectedEvent
import com.dorralia.raftr.events.search.StringItemSelectedEvent
import com.dorralia.raftr.events.search.SubFilterSearchFailedEvent
import com.dorralia.raftr.events.search.UpdatedJoinedRaftsEvent
import com.dorralia.raftr.events.search.VotePollEvent
import com.dorralia.raftr.fragments.SearchResultsFragment
import com.dorralia.raftr.mvp.model.fragment.SearchResultsModel
import com.dorralia.raftr.mvp.view.fragment.SearchResultsView
import com.dorralia.raftr.storage.RaftrData
import com.dorralia.raftr.utils.SearchType
import com.dorralia.raftr.utils.ViewUtils
import com.dorralia.raftr.views.EventDateFilterBottomSheetFragment.DateFilter
import com.dorralia.raftr.views.FilterTopicsBottomSheetFragment
import com.dorralia.raftr.views.LocationBottomSheetFragment
import java.text.DateFormat
import java.util.Calendar

/**
 * Runs the search screen: the main filter picks which search the model runs, every sub-filter
 * change restarts that search from page one, and each result batch goes to the matching list.
 */
class SearchResultsPresenter(
    private val model: SearchResultsModel,
    private val view: SearchResultsView,
    activityPresenter: BasePresenter?,
    private val callbackPollVoted: () -> Unit,
    private val callbackProfileFriendReferred: () -> Unit,
    private val callbackContentFiltered: (String) -> Unit,
    private val callbackRaftsUpdated: (List<Raft>) -> Unit
) : BaseFragmentPresenter(model, view, activityPresenter) {

    /**
     * Used only by start, to pass the own profile to the view. When it is unset, model.ownProfile
     * is used instead.
     */
    private var raftrData: RaftrData? = null
    /**
     * Kept so later pages and place results reach the open sheet. It is replaced when a new first
     * page arrives and the old sheet is no longer added.
     */
    private var locationsBottomSheet: LocationBottomSheetFragment? = null
    /**
     * The open topics sheet, which onGetTopicsSuccess fills.
     */
    private var topicsBottomSheet: FilterTopicsBottomSheetFragment? = null

    fun setSharedPreferences(sharedPreferences: RaftrData) {
        raftrData = sharedPreferences
    }

    /**
     * Sets the model filter and the chip only. Callers start the search themselves, as
     * onCommunitySelected does with refresh.
     */
    fun setCommunityFilter(community: Community) {
        model.communityPk = community.pk
        view.updateCommunityFilter(community.name)
    }

    /**
     * Only sets the model flag, which applies to searches started afterwards.
     */
    fun setNotMemberOnlyFilter() {
        model.excludeMemberRafts = true
    }

    /** Query mode: searchMode is a SearchType name, anything else searches everything. */
    fun initialize(query: String?, searchMode: String?, yourRafts: Boolean, topic: Topic?) {
        // The your-rafts and topic filters are set before start, so the first page already uses
        // them.
        model.query = query
        if (yourRafts) model.raftStatus = FILTER_ON
        topic?.let {
            model.selectedTopics = listOf(it.pk.toString())
            view.showSelectedTopic(it.name)
        }
        start(searchModeOf(searchMode))
    }

    /** JOB_TITLE or JOB_DEPARTMENT people search. */
    fun initialize(filter: Int, filterName: String?) {
        // Any filter value other than JOB_TITLE is taken as a department.
        if (filter == SearchResultsModel.JOB_TITLE) model.jobTitle = filterName else model.jobDepartment = filterName
        start(SearchResultsModel.SEARCH_PEOPLE)
    }

    /** COMPANY or INDUSTRY people search. */
    fun initialize(filter: Int, filterPk: Int, filterName: String?) {
        // Any filter value other than COMPANY is taken as an industry.
        if (filter == SearchResultsModel.COMPANY) {
            model.companyPk = filterPk
            view.updateCompanyFilter(filterName)
        } else {
            model.industryPk = filterPk
            view.updateIndustryFilter(filterName)
        }
        start(SearchResultsModel.SEARCH_PEOPLE)
    }

    /** CURRENT_CITY_LOCATION or HOMETOWN_LOCATION people search. */
    fun initialize(filter: Int, filterName: String?, latitude: Double, longitude: Double) {
        // Any filter value other than CURRENT_CITY_LOCATION sets the hometown coordinates. Only
        // the coordinates are stored, not a Location.
        if (filter == SearchResultsModel.CURRENT_CITY_LOCATION) {
            model.residenceLocationLatitude = latitude
            model.residenceLocationLongitude = longitude
            view.updateCurrentCityFilter(filterName)
        } else {
            model.nativeLocationLatitude = latitude
            model.nativeLocationLongitude = longitude
            view.updateHometownFilter(filterName)
        }
        start(SearchResultsModel.SEARCH_PEOPLE)
    }

    /** CLASS_YEAR people search. */
    fun initialize(classYear: Int) {
        model.classYear = classYear
        // The chip text comes from the class_of string resource with the year inserted.
        view.updateClassFilter(view.activity.getString(R.string.class_of, classYear))
        start(SearchResultsModel.SEARCH_PEOPLE)
    }

    /**
     * The view gets the query, mode and own profile first. Then the model mode is stored and the
     * first page loads through newSearch.
     */
    private fun start(mode: Int) {
        view.initQuery(model.query, mode, raftrData?.ownProfile ?: model.ownProfile)
        model.mode = mode
        newSearch { model.loadMore() }
    }

    /** Maps a SearchType name onto the model's search modes, which initQuery takes as well. */
    private fun searchModeOf(mode: String?): Int = when (mode) {
        // Example: POST maps to SEARCH_POSTS. A null or unlisted name falls to SEARCH_RESULTS.
        SearchType.USER.name -> SearchResultsModel.SEARCH_PEOPLE
        SearchType.RAFT.name -> SearchResultsModel.SEARCH_RAFTS
        SearchType.RAFT_CHANNEL.name -> SearchResultsModel.SEARCH_ROOMS
        SearchType.CHAT_ROOM.name -> SearchResultsModel.SEARCH_PMG
        SearchType.CHAT_MESSAGE.name -> SearchResultsModel.SEARCH_MESSAGES
        SearchType.EVENT.name -> SearchResultsModel.SEARCH_EVENTS
        SearchType.POST.name -> SearchResultsModel.SEARCH_POSTS
        else -> SearchResultsModel.SEARCH_RESULTS
    }

    /**
     * Compares the view's current mode string with the SearchType name, so it follows the mode the
     * view holds rather than model.mode.
     */
    private fun isMode(type: SearchType) = view.mode == type.name

    /**
     * Paging is reset and the overlay shown before the search runs. A result or failure handler
     * closes the overlay.
     */
    private fun newSearch(search: () -> Unit) {
        model.resetPagination()
        showWaitOverlay()
        search()
    }

    /** Repeats the current search from page one into fresh lists, after a sub-filter change. */
    private fun refresh() {
        // The adapter is reset before newSearch, so the first page replaces the old results
        // instead of being added to them.
        view.resetAdapter()
        newSearch { model.loadMore() }
    }

    /**
     * The overlay is closed first. A null message falls back to the default text.
     */
    private fun showError(message: String? = null) {
        closeWaitOverlay()
        ViewUtils.showErrorDialog(view.activity, message ?: view.activity.getString(R.string.oops_default_message))
    }

    // Main filters

    @Subscribe
    fun onFilterPeopleSearch(event: FilterPeopleSearchEvent) = newSearch { model.searchUsers() }

    /**
     * Like the people filter, a main-filter switch resets paging but not the view's adapter,
     * unlike refresh.
     */
    @Subscribe
    fun onFilterRaftSearch(event: FilterRaftSearchEvent) = newSearch { model.searchRafts() }

    @Subscribe
    fun onFilterRaftChannelSearch(event: FilterRaftChannelSearchEvent) = newSearch { model.searchRooms() }

    @Subscribe
    fun onFilterPMGSearch(event: FilterPMGSearchEvent) = newSearch { model.searchPMG() }

    @Subscribe
    fun onFilterMessagesSearch(event: FilterMessagesSearchEvent) = newSearch { model.searchMessages() }

    /**
     * Posts search starts at offset 0 with the event's post type.
     */
    @Subscribe
    fun onFilterPostsSearch(event: FilterPostsSearchEvent) = newSearch { model.searchPosts(event.type, 0) }

    /**
     * Clears every sub-filter in the model and the view, empties the lists, then runs
     * model.search() from page one rather than loadMore.
     */
    @Subscribe
    fun onClearFilter(event: ClearFilterEvent) {
        model.resetSubFilters()
        view.clearSubFilters()
        view.resetAdapter()
        newSearch { model.search() }
    }

    /** The query as typed again in the screen's search field: the current search from page one. */
    @Subscribe
    fun onSearchQueryChanged(event: SearchQueryChangedEvent) {
        model.query = event.query
        refresh()
    }

    /**
     * Continues the current search without resetting paging or showing the overlay.
     */
    @Subscribe
    fun onLoadMoreSearchResults(event: LoadMoreSearchResultsEvent) = model.loadMore()

    // Results

    @Subscribe
    fun onSearchSuccess(event: SearchSuccessEvent) {
        // Each success handler closes the overlay and hands the batch to its own list. A null list
        // becomes an empty one, except for rafts, whose wrapped result is passed on as it is.
        closeWaitOverlay()
        view.setSearchResults(event.results.orEmpty())
    }

    @Subscribe
    fun onFetchPeopleSuccess(event: FetchPeopleSuccessEvent) {
        closeWaitOverlay()
        view.setSearchPeople(event.people.orEmpty())
    }

    @Subscribe
    fun onSearchRaftsSuccess(event: SearchRaftsSuccess) {
        closeWaitOverlay()
        view.setSearchRafts(event.result.result)
    }

    @Subscribe
    fun onSearchRoomsSuccess(event: SearchRoomsSuccessEvent) {
        closeWaitOverlay()
        view.setSearchRooms(event.rooms.orEmpty())
    }

    @Subscribe
    fun onSearchPMGSuccess(event: SearchPMGSuccessEvent) {
        closeWaitOverlay()
        view.setSearchPMG(event.rooms.orEmpty())
    }

    @Subscribe
    fun onSearchMessagesSuccess(event: SearchMessagesSuccessEvent) {
        closeWaitOverlay()
        view.setSearchMessages(event.messages.orEmpty())
    }

    @Subscribe
    fun onSearchPostsSuccess(event: SearchPostsSuccessEvent) {
        closeWaitOverlay()
        view.setSearchPosts(event.posts.orEmpty())
    }

    /**
     * Each failure event closes the overlay and shows the default error text.
     */
    @Subscribe
    fun onSearchFailed(event: SearchFailedEvent) = showError()

    @Subscribe
    fun onFetchPeopleFailed(event: FetchPeopleFailedEvent) = showError()

    @Subscribe
    fun onSearchRaftsFailed(event: SearchRaftsFailed) = showError()

    @Subscribe
    fun onSearchRoomsFailed(event: SearchRoomsFailedEvent) = showError()

    @Subscribe
    fun onSearchPMGFailed(event: SearchPMGFailedEvent) = showError()

    @Subscribe
    fun onSearchMessagesFailed(event: SearchMessagesFailedEvent) = showError()

    @Subscribe
    fun onSearchPostsFailed(event: SearchPostsFailedEvent) = showError()

    @Subscribe
    fun onSubFilterSearchFailed(event: SubFilterSearchFailedEvent) = showError()

    // Class year, company, industry

    @Subscribe
    fun onClassYearSelected(event: StringItemSelectedEvent) {
        // The class year sheet lists "Class of <year>" strings.
        model.classYear = event.item.filter { it.isDigit() }.toIntOrNull() ?: return
        // Reached only when the item had digits. Example: "Class of 2019" keeps 2019. An item with
        // no digits returns before the chip, sheet or search change.
        view.updateClassFilter(event.item)
        view.dismissAdvancedSearchBottomSheet()
        refresh()
    }

    @Subscribe
    fun onClearClassYearFilter(event: ClearClassYearFilterEvent) {
        model.classYear = null
        refresh()
    }

    /**
     * Opening the company picker clears the previous company query and paging. The overlay stays
     * up until the companies arrive.
     */
    @Subscribe
    fun onOpenSearchCompanies(event: OpenSearchCompaniesEvent) {
        model.resetCompanyFilter()
        showWaitOverlay()
        model.searchCompanies()
    }

    /**
     * Typing in the picker resets paging, stores the query and searches again without the overlay.
     */
    @Subscribe
    fun onSearchCompanies(event: SearchCompaniesEvent) {
        model.resetCompanyFilter()
        model.companyQuery = event.query
        model.searchCompanies()
    }

    @Subscribe
    fun onSearchCompaniesSuccess(event: SearchCompaniesSuccessEvent) {
        closeWaitOverlay()
        view.showCompaniesBottomSheet(event.companies)
    }

    /**
     * A null company is ignored. Otherwise its pk filters the results and its display name labels
     * the chip before the search restarts.
     */
    @Subscribe
    fun onCompanySelected(event: SearchCompanySelectedEvent) {
        val company = event.company ?: return
        model.companyPk = company.pk
        view.updateCompanyFilter(company.displayName)
        view.dismissAdvancedSearchBottomSheet()
        refresh()
    }

    @Subscribe
    fun onClearCompanyFilter(event: ClearCompanyFilterEvent) {
        model.companyPk = null
        refresh()
    }

    /**
     * Same open-then-type flow as companies, for industries.
     */
    @Subscribe
    fun onOpenSearchIndustries(event: OpenSearchIndustriesEvent) {
        model.resetIndustryFilter()
        showWaitOverlay()
        model.searchIndustries()
    }

    @Subscribe
    fun onSearchIndustries(event: SearchIndustriesEvent) {
        model.resetIndustryFilter()
        model.industryQuery = event.query
        model.searchIndustries()
    }

    @Subscribe
    fun onSearchIndustriesSuccess(event: SearchIndustriesSuccessEvent) {
        closeWaitOverlay()
        view.showIndustriesBottomSheet(event.industries)
    }

    /**
     * A null industry is ignored, as with companies.
     */
    @Subscribe
    fun onIndustrySelected(event: SearchIndustrySelectedEvent) {
        val industry = event.industry ?: return
        model.industryPk = industry.pk
        view.updateIndustryFilter(industry.displayName)
        view.dismissAdvancedSearchBottomSheet()
        refresh()
    }

    @Subscribe
    fun onClearIndustryFilter(event: ClearIndustryFilterEvent) {
        model.industryPk = null
        refresh()
    }

    // Community

    @Subscribe
    fun onSearchCommunity(event: SearchCommunityEvent) {
        // Same open-then-type flow as companies, using the model's searchJoinedCommunities.
        model.resetCommunitiesFilter()
        showWaitOverlay()
        model.searchJoinedCommunities()
    }

    @Subscribe
    fun onSearchCommunities(event: SearchCommunitiesEvent) {
        model.resetCommunitiesFilter()
        model.communitiesQuery = event.query
        model.searchJoinedCommunities()
    }

    @Subscribe
    fun onSearchCommunitiesSuccess(event: SearchCommunitiesSuccessEvent) {
        closeWaitOverlay()
        // The sheet gets the current communityPk together with the list.
        view.showCommunitiesBottomSheet(event.communities.orEmpty(), model.communityPk)
    }

    /**
     * A null community is ignored. setCommunityFilter updates the model and the chip, then refresh
     * reruns the search from page one.
     */
    @Subscribe
    fun onCommunitySelected(event: SelectedMemberCommunityEvent) {
        val community = event.community ?: return
        setCommunityFilter(community)
        refresh()
    }

    @Subscribe
    fun onClearCommunityFilter(event: ClearCommunityFilterEvent) {
        model.communityPk = null
        refresh()
    }

    // Flag filters

    @Subscribe
    fun onSearchYourRafts(event: SearchYourRaftsEvent) {
        // In EVENT mode your rafts, your channels and your groups exclude each other.
        if (isMode(SearchType.EVENT)) {
            model.chatroom = null
            model.privateMessageGroup = null
        }
        // Outside EVENT mode, your rafts stays combined with the channel and group filters.
        model.raftStatus = FILTER_ON
        refresh()
    }

    @Subscribe
    fun onClearYourRaftsFilter(event: ClearYourRaftsFilterEvent) {
        model.raftStatus = null
        refresh()
    }

    @Subscribe
    fun onSearchYourGroups(event: SearchYourGroupsEvent) {
        // Example: in EVENT mode, choosing your groups clears your rafts and your channels. In
        // CHAT_MESSAGE mode it clears only your channels. In any other mode it adds to them.
        if (isMode(SearchType.EVENT)) model.raftStatus = null
        if (isMode(SearchType.EVENT) || isMode(SearchType.CHAT_MESSAGE)) model.chatroom = null
        model.privateMessageGroup = FILTER_ON
        refresh()
    }

    @Subscribe
    fun onClearYourGroupsFilter(event: ClearYourGroupsFilterEvent) {
        model.privateMessageGroup = null
        refresh()
    }

    @Subscribe
    fun onSearchYourChannels(event: SearchYourChannelsEvent) {
        // Mirrors your groups. In EVENT mode it clears your rafts and your groups; in CHAT_MESSAGE
        // mode it clears only your groups.
        if (isMode(SearchType.EVENT)) model.raftStatus = null
        if (isMode(SearchType.EVENT) || isMode(SearchType.CHAT_MESSAGE)) model.privateMessageGroup = null
        model.chatroom = FILTER_ON
        refresh()
    }

    @Subscribe
    fun onClearYourChannelsFilter(event: ClearYourChannelsFilterEvent) {
        model.chatroom = null
        refresh()
    }

    @Subscribe
    fun onSearchOnlineNow(event: SearchOnlineNowEvent) {
        // Online now, interested and bookmarked are plain flags. FILTER_ON turns one on, null
        // clears it, and each change is followed by refresh.
        model.online = FILTER_ON
        refresh()
    }

    @Subscribe
    fun onClearOnlineNowFilter(event: ClearOnlineNowFilterEvent) {
        model.online = null
        refresh()
    }

    @Subscribe
    fun onSearchInterested(event: SearchInterestedEvent) {
        model.interested = FILTER_ON
        refresh()
    }

    @Subscribe
    fun onClearInterestedFilter(event: ClearInterestedFilterEvent) {
        model.interested = null
        refresh()
    }

    @Subscribe
    fun onSearchBookmarked(event: SearchBookmarkedEvent) {
        model.bookmarked = FILTER_ON
        refresh()
    }

    @Subscribe
    fun onClearBookmarkedFilter(event: ClearBookmarkedFilterEvent) {
        model.bookmarked = null
        refresh()
    }

    // Shared by

    @Subscribe
    fun onOpenSharedBy(event: OpenSharedByEvent) {
        // Shared-by paging is reset before model.sharedByUsers is read. No overlay is shown for
        // this picker.
        model.resetSharedByPagination()
        model.sharedByUsers
    }

    @Subscribe
    fun onSearchSharedByProfiles(event: SearchSharedByProfilesEvent) {
        // A typed query restarts the shared-by list from its first page.
        model.resetSharedByPagination()
        model.sharedByQuery = event.query
        model.sharedByUsers
    }

    @Subscribe
    fun onFetchSharedByProfilesSuccess(event: FetchSharedByProfilesSuccessEvent) {
        view.showSharedByBottomSheet(event.profiles)
    }

    @Subscribe
    fun onSharedBySelected(event: SharedBySelectedEvent) {
        // A null profile is ignored. Otherwise the pk filters the results, the name labels the
        // chip, and the sheet closes before the search restarts.
        val profile = event.profile ?: return
        model.sharedByPk = profile.pk
        view.updateSharedByFilter(profile.name)
        view.dismissSharedByBottomSheet()
        refresh()
    }

    @Subscribe
    fun onClearSharedByFilter(event: ClearSharedByFilterEvent) {
        model.sharedByPk = null
        refresh()
    }

    // Date

    @Subscribe
    fun onDateFilterSelected(event: DateFilterSelectedEvent) {
        // start begins as the current moment. Each preset moves it to its first day, and
        // applyDateRange then sets the times. Upcoming clears the date range instead of setting
        // one.
        val start = Calendar.getInstance()
        val label = view.activity.getString(event.filter.label)
        when (event.filter) {
            DateFilter.Upcoming -> onClearDateFilter(ClearDateFilterEvent())
            DateFilter.Today -> applyDateRange(start, 0, label)
            DateFilter.Tomorrow -> applyDateRange(start.apply { add(Calendar.DAY_OF_YEAR, 1) }, 0, label)
            // Example with Sunday as the first day of the week: on a Wednesday, ThisWeek runs from
            // that week's Sunday 00:01 to Saturday 23:59, and NextWeek covers the same seven days
            // one week later.
            DateFilter.ThisWeek -> applyDateRange(start.apply { set(Calendar.DAY_OF_WEEK, firstDayOfWeek) }, 6, label)
            // ThisWeekend covers Friday of the current week plus two days, so it ends Sunday
            // 23:59.
            DateFilter.ThisWeekend -> applyDateRange(start.apply { set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY) }, 2, label)
            DateFilter.NextWeek -> applyDateRange(start.apply {
                set(Calendar.DAY_OF_WEEK, firstDayOfWeek)
                add(Calendar.WEEK_OF_YEAR, 1)
            }, 6, label)
            // The picker opens on today's date. The chosen day becomes a one-day range, labelled
            // in the locale's medium date format.
            DateFilter.PickDate -> DatePickerDialog(view.activity, { _, year, month, day ->
                start.set(year, month, day)
                applyDateRange(start, 0, DateFormat.getDateInstance(DateFormat.MEDIUM).format(start.time))
            }, start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH)).show()
        }
    }

    /** Days run from 00:01 to 23:59, as in the events feeds; the range ends extraDays later. */
    private fun applyDateRange(start: Calendar, extraDays: Int, label: String) {
        // start is changed in place. end is a clone moved forward by extraDays. Example: Today at
        // 15:40 gives 00:01 to 23:59 of the same day; ThisWeekend from Friday gives Friday 00:01
        // to Sunday 23:59.
        start.set(Calendar.HOUR_OF_DAY, 0)
        start.set(Calendar.MINUTE, 1)
        start.clear(Calendar.SECOND)
        start.clear(Calendar.MILLISECOND)
        val end = (start.clone() as Calendar).apply {
            add(Calendar.DAY_OF_YEAR, extraDays)
            set(Calendar.HOUR_OF_DAY, 23)
            set(Calendar.MINUTE, 59)
        }
        // Both bounds are stored as strings formatted with EventsComponentPresenter's DATE_FORMAT.
        model.sinceDate = EventsComponentPresenter.DATE_FORMAT.format(start.time)
        model.untilDate = EventsComponentPresenter.DATE_FORMAT.format(end.time)
        view.displayDateFilter(label)
        refresh()
    }

    @Subscribe
    fun onClearDateFilter(event: ClearDateFilterEvent) {
        model.sinceDate = null
        model.untilDate = null
        refresh()
    }

    // Topics

    @Subscribe
    fun onSearchFilterTopics(event: SearchFilterTopicsEvent) {
        // RAFT and RAFT_CHANNEL modes use raft topics; every other mode uses post topics. The same
        // loader is given to the sheet as well.
        val raftTopics = isMode(SearchType.RAFT) || isMode(SearchType.RAFT_CHANNEL)
        val loadTopics = if (raftTopics) model::getRaftTopics else model::getPostTopics
        // The sheet opens with the current topic selection. A pick is applied only when both ids
        // and name are non-empty.
        topicsBottomSheet = FilterTopicsBottomSheetFragment(model.selectedTopics, { loadTopics() }) { ids, name ->
            if (!ids.isNullOrEmpty() && !name.isNullOrEmpty()) onTopicsSelected(ids, name)
        }.also { it.show(view.activity.supportFragmentManager, it.tag) }
        // Topic paging is reset and the first page requested after the sheet is shown.
        // onGetTopicsSuccess closes the overlay and adds the topics to the sheet.
        showWaitOverlay()
        model.resetTopicsPagination()
        loadTopics()
    }

    private fun onTopicsSelected(ids: List<String>, name: String) {
        // The callback gets the view's mode name before the filter is applied.
        callbackContentFiltered.invoke(view.mode)
        model.selectedTopics = ids
        view.showSelectedTopic(name)
        refresh()
    }

    @Subscribe
    fun onGetTopicsSuccess(event: GetTopicsSuccessEvent) {
        closeWaitOverlay()
        topicsBottomSheet?.addTopics(event.topics)
    }

    @Subscribe
    fun onGetTopicsFailed(event: GetTopicFailedEvent) = showError()

    @Subscribe
    fun onClearTopicsFilter(event: ClearTopicsFilterEvent) {
        model.selectedTopics = null
        refresh()
    }

    // Locations

    @Subscribe
    fun onSearchLocations(event: SearchLocationsEvent) {
        // The request code records which location filter opened the sheet. selectedLocation and
        // onLocationSelected read it later.
        model.locationsMode = event.requestCode
        model.resetLocationsPagination()
        showWaitOverlay()
        model.suggestedLocations
    }

    @Subscribe
    fun onSuggestedLocationsReceived(event: SuggestLocationsSuccessEvent) {
        closeWaitOverlay()
        // A sheet still added to the fragment manager gets the new list. Otherwise a new sheet is
        // created with the current selection for this mode and shown.
        val sheet = locationsBottomSheet
        if (sheet != null && sheet.isAdded) {
            sheet.setLocations(event.locations)
        } else {
            locationsBottomSheet = LocationBottomSheetFragment(event.locations, selectedLocation(), true)
                .also { it.show(view.activity.supportFragmentManager, it.tag) }
        }
    }

    /**
     * Any mode other than the first three, EVENT_LOCATION included, returns the event location.
     */
    private fun selectedLocation(): Location? = when (model.locationsMode) {
        SearchResultsModel.CURRENT_CITY_LOCATION -> model.residenceLocation
        SearchResultsModel.HOMETOWN_LOCATION -> model.nativeLocation
        SearchResultsModel.RAFT_LOCATION -> model.raftLocation
        else -> model.eventLocation
    }

    /**
     * Later pages are appended to the open sheet. With no sheet they are dropped.
     */
    @Subscribe
    fun onSuggestedLocationsPageReceived(event: SuggestLocationsPageSuccessEvent) {
        locationsBottomSheet?.addLocations(event.locations)
    }

    @Subscribe
    fun onSuggestedLocationsFailed(event: SuggestedLocationsFailedEvent) = showError()

    /**
     * Requests the next page of suggestions. The page arrives as SuggestLocationsPageSuccessEvent.
     */
    @Subscribe
    fun onLoadMoreLocations(event: LoadMoreSuggestedLocationsEvent) {
        model.suggestedLocations
    }

    @Subscribe
    fun onSearchPlaces(event: SearchPlacesEvent) = model.findPlaces(view.activity, event.query)

    @Subscribe
    fun onAutocompletePredictionsResult(event: PredictionsResultEvent) {
        locationsBottomSheet?.setPlacesResult(event.predictions)
    }

    @Subscribe
    fun onGetCurrentPlace(event: MyCurrentLocationClickedEvent) {
        // 213 is the request code the other feeds pass to the location permission check.
        if (view.fragment.isLocationPermissionsGranted(213)) model.getCurrentPlace(view.activity)
    }

    @Subscribe
    fun onCurrentPlacesResult(event: CurrentPlacesResultEvent) {
        locationsBottomSheet?.setNearbyPlaces(event.places)
    }

    /** Applies the chosen place to the location filter that opened the sheet. */
    @Subscribe
    fun onLocationSelected(event: RaftLocationSelectedEvent) {
        // If the geo coordinates are missing, latitude and longitude stay null while the location
        // itself is still stored.
        val location = event.communityLocation.location
        // GeoJSON order: longitude, then latitude.
        val longitude = location.geo?.coordinates?.getOrNull(0)
        val latitude = location.geo?.coordinates?.getOrNull(1)
        // Example: in CURRENT_CITY_LOCATION mode, coordinates [-0.12, 51.5] set residence latitude
        // 51.5 and longitude -0.12. EVENT_LOCATION labels the raft location chip. An unknown mode
        // returns with no change and no search.
        when (model.locationsMode) {
            SearchResultsModel.CURRENT_CITY_LOCATION -> {
                model.residenceLocation = location
                model.residenceLocationLatitude = latitude
                model.residenceLocationLongitude = longitude
                view.updateCurrentCityFilter(event.name)
            }
            SearchResultsModel.HOMETOWN_LOCATION -> {
                model.nativeLocation = location
                model.nativeLocationLatitude = latitude
                model.nativeLocationLongitude = longitude
                view.updateHometownFilter(event.name)
            }
            SearchResultsModel.RAFT_LOCATION -> {
                model.raftLocation = location
                model.raftLocationLatitude = latitude
                model.raftLocationLongitude = longitude
                view.updateRaftLocationFilter(event.name)
            }
            SearchResultsModel.EVENT_LOCATION -> {
                model.eventLocation = location
                model.eventLocationLatitude = latitude
                model.eventLocationLongitude = longitude
                view.updateRaftLocationFilter(event.name)
            }
            else -> return
        }
        refresh()
    }

    /**
     * Current city, hometown and location all post the same clear event, and each resets only its
     * own chip first, so the filters whose chips show the dropdown again are the ones cleared.
     */
    @Subscribe
    fun onClearLocationFilter(event: ClearLocationFilterEvent) {
        if (view.currentCityFilterDropdown.visibility == View.VISIBLE) {
            model.residenceLocation = null
            model.residenceLocationLatitude = null
            model.residenceLocationLongitude = null
        }
        if (view.hometownFilterDropdown.visibility == View.VISIBLE) {
            model.nativeLocation = null
            model.nativeLocationLatitude = null
            model.nativeLocationLongitude = null
        }
        // The single location chip clears both the raft location and the event location.
        if (view.locationFilterDropdown.visibility == View.VISIBLE) {
            model.raftLocation = null
            model.raftLocationLatitude = null
            model.raftLocationLongitude = null
            model.eventLocation = null
            model.eventLocationLatitude = null
            model.eventLocationLongitude = null
        }
        refresh()
    }

    // Rafts and channels in the results

    @Subscribe
    fun onJoinRaftClicked(event: SearchJoinRaftClicked) {
        // The overlay stays up until onJoinRaftInteraction or a failure closes it. A pending
        // request is cancelled before anything else, and a BY_REQUEST raft gets a request with a
        // null message. Every other raft is joined directly, with no invite-only check here.
        val raft = event.raft
        showWaitOverlay()
        when {
            !raft.requestId.isNullOrEmpty() -> model.cancelJoinRaftRequest(raft)
            raft.membership == Raft.MembershipType.BY_REQUEST -> model.sendRaftMembershipRequest(null, raft)
            else -> {
                model.trackJoinedRaft(view.activity, raft)
                model.joinRaft(raft)
            }
        }
    }

    @Subscribe
    fun onJoinRaftInteraction(event: SearchJoinRaftInteractionEvent) {
        closeWaitOverlay()
        view.refreshRaft(event.raft)
    }

    @Subscribe
    fun onUpdatedJoinedRafts(event: UpdatedJoinedRaftsEvent) = callbackRaftsUpdated.invoke(event.joinedRafts)

    /** The activity already shows a dialog for this one. */
    @Subscribe
    fun onJoinRaftFailed(event: JoinRaftFailedEvent) = closeWaitOverlay()

    /**
     * Banned and room failures show a dialog here. Only the banned-room failure uses the event's
     * own message.
     */
    @Subscribe
    fun onJoinBannedRaftFailed(event: JoinBannedRaftFailedEvent) = showError()

    @Subscribe
    fun onJoinRaftRoomFailed(event: JoinRaftRoomFailedEvent) = showError()

    @Subscribe
    fun onJoinBannedRaftRoomFailed(event: JoinBannedRaftRoomFailedEvent) = showError(event.message)

    /**
     * A null roomId returns before any model call. No overlay is shown for channel joins or
     * cancelled requests.
     */
    @Subscribe
    fun onJoinChannelClicked(event: JoinChannelClicked) {
        model.joinRoom(event.roomId ?: return)
    }

    @Subscribe
    fun onJoinPrivateChannelClicked(event: JoinPrivateChannelClicked) {
        model.joinPrivateRoom(event.roomId ?: return)
    }

    @Subscribe
    fun onCancelRequestClicked(event: CancelRequestClickedEvent) = model.cancelRequest(event.requestId, event.roomPk)

    @Subscribe
    fun onRoomInteractionSuccess(event: RoomInteractionSuccessEvent) = view.refreshRoom(event.room)

    /**
     * The cast throws ClassCastException if the view's fragment is not a SearchResultsFragment.
     */
    @Subscribe
    fun onNavigateChannelNotMember(event: NavigateChannelNotMemberEvent) {
        (view.fragment as SearchResultsFragment).navigateToJoinRaftChannel(event.room)
    }

    // Polls in the message results

    @Subscribe
    fun onVotePoll(event: VotePollEvent) {
        // The poll is looked up before the vote is sent, so onPollVoteSuccess knows which message
        // to update.
        callbackPollVoted.invoke()
        rememberVotedPoll(event.pollOptionPk)
        model.votePollOption(event.pollOptionPk)
    }

    @Subscribe
    fun onRemoveVotePoll(event: RemoveVotePollEvent) {
        rememberVotedPoll(event.pollOptionPk)
        model.removeMyVote(event.pollOptionPk)
    }

    /** The model refetches the poll by votedPollPk, and the list updates votedPollMessagePk. */
    private fun rememberVotedPoll(pollOptionPk: Int) {
        // Scans the loaded messages for the one whose poll owns the option. With no adapter or no
        // match, nothing is stored and the previous voted values stay.
        val adapter = view.searchMessagesAdapter ?: return
        val message = (0 until adapter.itemCount).mapNotNull { adapter.getMessageAtIndex(it) }
            .firstOrNull { m -> m.poll?.options?.any { it.pk == pollOptionPk.toLong() } == true } ?: return
        // poll is non-null here because the match required its options to contain the option.
        // Example: option 57 in poll 12 of message 300 stores 12 and 300.
        model.votedPollPk = message.poll!!.pk.toInt()
        model.votedPollMessagePk = message.pk
    }

    /**
     * Relies on votedPollMessagePk as stored by rememberVotedPoll when the vote was cast.
     */
    @Subscribe
    fun onPollVoteSuccess(event: PollVoteSuccessEvent) = view.updateMessagePoll(model.votedPollMessagePk, event.poll)

    @Subscribe
    fun onPollVoteFailed(event: PollVoteFailedEvent) = showError()

    @Subscribe
    fun onReferralClicked(event: ReferralClickedEvent) = callbackProfileFriendReferred.invoke()

    /**
     * Clearing any of the flag filters stores null rather than 0.
     */
    companion object {
        /** Value sent for a yes/no sub-filter that is switched on. */
        private const val FILTER_ON = 1
    }
}
