/*
 * Presents the events feed for three scopes (app level, a single raft, or a chat room) by turning
 * Otto bus events and direct calls into changes on a fragment-scoped EventsViewModel, then
 * rendering its LiveData through EventsComponentView. The scope depends on which of viewModel.raft
 * and viewModel.channel is non-null, and most handlers branch on it to choose the matching setters
 * in model.sharedPreferences. Filter handlers follow one order: report through a constructor
 * callback where one applies, update view-model state, persist to the scope's preferences, then
 * call reloadEvents. reloadEvents resets paging and starts a fetch, and the observers registered
 * in init later choose the adapter or empty state. An initialize overload must run first, since it
 * sets the scope, restores stored date ranges and makes the first load.
 */
package com.dorralia.raftr.mvp.presenter.fragment

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner

import com.squareup.otto.Subscribe
import com.dorralia.raftr.R
import com.dorralia.raftr.activities.LocationMapActivity
import com.dorralia.raftr.adapters.EventsSection
import com.dorralia.raftr.analytics.Analytics
import com.dorralia.raftr.analytics.Screen
import com.dorralia.raftr.analytics.Track
import com.dorralia.raftr.analytics.common.TrackRaft
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.base.BasePresenter
import com.dorralia.raftr.composer.EventComposerActivity
import com.dorralia.raftr.events.EventsFeedScrolled
import com.dorralia.raftr.events.SendCommentSuccessEvent
import com.dorralia.raftr.events.eventscomponent.EventLocationClickEvent
import com.dorralia.raftr.events.eventscomponent.GetTopicsForEventsSuccessEvent
import com.dorralia.raftr.events.eventscomponent.OpenEventsMapEvent
import com.dorralia.raftr.events.eventsfeed.ClearFeedLocationFilterEvent
import com.dorralia.raftr.events.eventsfeed.ClearFeedTopicFilterEvent
import com.dorralia.raftr.events.eventsfeed.EmptyFeedMessageClicked
import com.dorralia.raftr.events.eventsfeed.EventRemovedEvent
import com.dorralia.raftr.events.eventsfeed.FeedLocationFilterEvent
import com.dorralia.raftr.events.eventsfeed.FeedTopicFilterEvent
import com.dorralia.raftr.events.eventsfeed.FeedViewTypeChangedEvent
import com.dorralia.raftr.events.eventsfeed.MoreEventsSuccessEvent
import com.dorralia.raftr.events.eventsfeed.NavigateToPostsFeedEvent
import com.dorralia.raftr.events.eventsfeed.ShowEventLocationEvent
import com.dorralia.raftr.events.eventsfeed.ToggleFeedGroupsEvent
import com.dorralia.raftr.events.eventsfeed.ToggleFeedHotEvent
import com.dorralia.raftr.events.eventsfeed.ToggleFeedInterestedEvent
import com.dorralia.raftr.events.eventsmap.DateFilterSelectedEvent
import com.dorralia.raftr.events.filtertopics.GetTopicFailedEvent
import com.dorralia.raftr.events.filtertopics.SaveFilteredTopicsEvent
import com.dorralia.raftr.events.home.FilterByClickedEvent
import com.dorralia.raftr.events.home.RefreshJoinedContentEvent
import com.dorralia.raftr.events.home.StartRaftPostsScreenEvent
import com.dorralia.raftr.events.home.StartSectionDetailScreenEvent
import com.dorralia.raftr.events.placeselector.CurrentPlacesResultEvent
import com.dorralia.raftr.events.placeselector.PredictionsResultEvent
import com.dorralia.raftr.events.placeselector.SearchPlacesEvent
import com.dorralia.raftr.events.posts.RefreshHomePostsEvent
import com.dorralia.raftr.events.raftfp.UpdateEventPinnedEvent
import com.dorralia.raftr.events.raftinfo.LoadMoreSuggestedLocationsEvent
import com.dorralia.raftr.events.raftinfo.MyCurrentLocationClickedEvent
import com.dorralia.raftr.events.raftinfo.RaftLocationSelectedEvent
import com.dorralia.raftr.events.raftinfo.SuggestLocationsPageSuccessEvent
import com.dorralia.raftr.events.raftinfo.SuggestLocationsSuccessEvent
import com.dorralia.raftr.eventsfeed.EventsFilterByBottomSheetFragment.EventsFilterType
import com.dorralia.raftr.fragments.OnShowInterestNudgeEvent
import com.dorralia.raftr.mvp.model.fragment.EventsComponentModel
import com.dorralia.raftr.mvp.view.fragment.EventsComponentView
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.ViewUtils
import com.dorralia.raftr.viewmodel.EventsViewModel
import com.dorralia.raftr.views.EventDateFilterBottomSheetFragment.DateFilter.*
import com.dorralia.raftr.views.FilterTopicsBottomSheetFragment
import com.dorralia.raftr.views.LocationBottomSheetFragment
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog

import java.io.Serializable
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Takes the model, view and parent presenter for BaseFragmentPresenter, plus four host callbacks.
 * callbackContentFiltered gets the profile, scope and filter labels whenever a topic, interest,
 * groups or location filter is applied. callbackFilterBy gets MY_RAFTS, SCHEDULE or COMMUNITY from
 * the filter-by dialog. callbackContentListSorted gets TRENDING or RECENT.
 * callbackShowInterestNudge gets the y position carried by OnShowInterestNudgeEvent.
 */
class EventsComponentPresenter(
    private val model: EventsComponentModel,
    private val view: EventsComponentView,
    activityPresenter: BasePresenter?,
    val callbackContentFiltered: (Profile?, Raft?, Room?, sourceName: String, trackType: String, triggerFilter: String, topicFilterName: String?, locationFilterName: String?) -> Unit,
    val callbackFilterBy: (filterSelected: String?) -> Unit,
    val callbackContentListSorted: (sortSelected: String?) -> Unit,
    val callbackShowInterestNudge: (yPos: Int?) -> Unit,
) :
    BaseFragmentPresenter(model, view, activityPresenter) {

    /**
     * Obtained from the fragment's ViewModelStore, so the scope, filters and paging it holds
     * outlive this presenter while that store lives. view.fragment must implement
     * ViewModelStoreOwner, or the cast throws.
     */
    private val viewModel =
        ViewModelProvider(view.fragment as ViewModelStoreOwner).get(EventsViewModel::class.java)
    /**
     * Created on the first suggestions result and reused while still added. The search, nearby and
     * paging handlers use ?. and drop their results while it is null.
     */
    private var locationsBottomSheetFragment: LocationBottomSheetFragment? = null
    /**
     * Built once at construction and reused every time it is shown. It is seeded with
     * selectedTopicsIdsForUpcomingEvents whatever the scope. Its second argument asks the model
     * for topics, and its third receives the user's choice.
     */
    private val topicsFilterBottomSheetFragment = FilterTopicsBottomSheetFragment(model.sharedPreferences.selectedTopicsIdsForUpcomingEvents, {
        model.getPostTopics()
    }, { selectedIds, filterName ->
        if (selectedIds != null && selectedIds.isNotEmpty() && filterName != null && filterName.isNotEmpty()) {
            onTopicsSelected(selectedIds, filterName)
        }
    })

    /**
     * Shared by the sheet callback and filterByTopic. It reports the TOPIC filter first, then
     * stores the ids in the view model, shows the name in the filter bar and refetches from the
     * first page.
     */
    private fun onTopicsSelected(selectedIds: List<String>, filterName: String) {
        callbackContentFiltered.invoke(
            model.ownProfile,
            viewModel.raft,
            viewModel.channel,
            "Events Feed",
            "Event".uppercase(Locale.ROOT),
            "TOPIC",
            filterName,
            null
        );

        viewModel.setTopicsIds(selectedIds)
        view.setTopicFilter(filterName)
        reloadEvents()
    }

    init {
        // Every presenter starts with public 0, which getCurrentFilter reports as MY_RAFTS. The
        // room-level initialize later replaces it with null, and the filter-by dialog replaces it
        // with the chosen id.
        viewModel.setPublic(0)
        // The observers are bound to the fragment's lifecycle, so they end with the fragment.
        viewModel.eventsLiveData().observe(view.fragment as LifecycleOwner, { fetchedPosts ->
            model.initDaysArray(fetchedPosts)
            // initDaysArray runs first because setUpAdapter below reads model.days. Each list is
            // then routed as follows. An empty list with public 0 and the schedule flag off shows
            // the my-rafts empty state. With the schedule flag on, the list goes to the schedule
            // adapter or to its own empty state. Everything else, including empty lists when
            // public is 1 or null, goes to the standard adapter.
            if (fetchedPosts.isEmpty()
                && viewModel.getPublic() != null
                && viewModel.getPublic() == 0
                && !viewModel.interestedFlag
            ) {
                // Empty results in set up my raft
                view.showEmptyMyRaftsEvents()
            } else if (viewModel.interestedFlag) {
                if (fetchedPosts.isEmpty()) {
                    view.showEmptyMyScheduleEvents()
                } else {
                    view.setUpMyScheduleAdapter(fetchedPosts)
                }
            } else {
                view.setUpAdapter(
                    viewModel.raft,
                    viewModel.channel,
                    fetchedPosts,
                    model.days,
                    viewModel.getTrending()
                )
            }

            // the events map is only updated on raft or room level screens
            if (viewModel.raft == null && viewModel.channel == null) return@observe
            view.updateEventsMap(viewModel.locationsEvents)

        })

        // In this class, timely content is requested only by the app-level initialize and by
        // onRefresh at app level. An empty delivery switches to the timely-content empty view.
        viewModel.timelyContentLiveData()
            .observe(view.fragment as LifecycleOwner, { fetchedPosts ->
                if (fetchedPosts.isEmpty()) {
                    view.showEmptyTimelyContentEvents()
                } else {
                    view.showTimelyContentEvents(fetchedPosts)
                }
            })
    }

    /**
     * This init is called when user is on app level screen.
     */
    fun initialize() {
        // Clearing raft and channel first puts this method and every later handler into app scope.
        // This happens even on the early-return path, so a presenter reused from a raft or room
        // screen stops writing that scope's preferences.
        viewModel.channel = null
        viewModel.raft = null

        // The early return needs both the presenter's needsRefresh flag and the view model's
        // shouldRefreshFeed to be false. In that case the view model only updates from its
        // repository, and analytics, date restore and fetch are skipped.
        if (!needsRefresh && !viewModel.shouldRefreshFeed()) {
            viewModel.updateFromRepository()
            return
        }

        //Analytics
        val screen = Screen("Events Feed")
        // The screen view is recorded only on a full load, not on the early return above.
        Analytics.with(view.activity as Context)
            .screen(screen)

        // Date since
        model.sharedPreferences.appLevelEventsFeedDateSince?.let {
            // since is overwritten only when a start date is stored; otherwise the view model
            // keeps the value it already holds.
            viewModel.since = DATE_FORMAT.format(it.time)
        }
        // Date until
        viewModel.until = model.sharedPreferences.appLevelEventsFeedDateUntil?.let {
            // Unlike since, until is always assigned, so a missing stored end clears any previous
            // end and leaves the range open. Next, chatRooms becomes 1 when the private-groups
            // preference is on; because raft was cleared above, it is null otherwise.
            DATE_FORMAT.format(it.time)
        }
        // Private groups flag
        viewModel.chatRooms = if (model.sharedPreferences.appLevelEventsFeedPrivateGroupsFilter) 1
        else if (viewModel.raft != null) 0 else null

        // Get events
        reloadEvents()
        // needsRefresh is cleared only after the fetch is requested, so later calls take the
        // early-return path until the flag is set again.
        needsRefresh = false
        view.showFilterByButton()
        view.hideEventsMap()
        // The timely-content adapter is initialised before the request is made, so it already
        // exists when the observer delivers.
        view.initTimelyContentAdapter()
        viewModel.getTimelyContent()
    }

    /**
     * This init is called when user is on chat (room) level screen.
     */
    fun initialize(channel: Room) {
        // Unlike the app-level version, raft and channel are not cleared here, so on the early
        // return the previous scope stays in effect.
        if (!needsRefresh && !viewModel.shouldRefreshFeed()) {
            viewModel.updateFromRepository()
            return
        }
        view.initChannelContextualCreate()

        // Room scope always sets chatRooms to 1 and public to null. getCurrentFilter treats that
        // null as MY_COMMUNITY, and onEventLocationClicked sends 1 in its place.
        viewModel.chatRooms = 1
        viewModel.setPublic(null)
        viewModel.channel = channel
        view.hideFeedHeader()

        // Date since
        model.sharedPreferences.chatEventsFeedDateSince?.let {
            // Dates are restored from the chat-scoped keys. As at app level, since keeps its old
            // value when nothing is stored, while until is always replaced.
            viewModel.since = DATE_FORMAT.format(it.time)
        }
        // Date until
        viewModel.until = model.sharedPreferences.chatEventsFeedDateUntil?.let {
            DATE_FORMAT.format(it.time)
        }

        // Get events
        reloadEvents()
        needsRefresh = false
    }

    /**
     * This init is called when user is on raft level screen.
     */
    fun initialize(raft: Raft, enablePin: Boolean, enableInterested: Boolean) {
        // Only needsRefresh gates this overload; shouldRefreshFeed is not consulted. On the early
        // path the map is re-seeded from the view model's stored locations and initialised,
        // because the list observer touches the map only when the events LiveData emits.
        if (!needsRefresh) {
            viewModel.updateFromRepository()
            view.setLocationEvents(viewModel.locationsEvents)
            view.initEventsMap()
            return
        }
        view.initRaftLevelContextualCreate(raft)
        // raft is set before filterByInterested runs because that method writes the raft-scoped
        // interest preference only when viewModel.raft is non-null. chatRooms 0 matches the value
        // onToggleGroups uses for a raft with groups turned off.
        viewModel.raft = raft
        viewModel.chatRooms = 0
        view.setEnablePin(enablePin)
        if(enableInterested) {
            filterByInterested()
        }
        view.setRaftFpPk(raft.pk)
        //Analytics
        val screen = Screen("Events Feed")
        Analytics.with(view.activity as Context)
            .screen(screen)

        // Date since
        model.sharedPreferences.raftEventsFeedDateSince?.let {
            viewModel.since = DATE_FORMAT.format(it.time)
        }
        // Date until
        viewModel.until = model.sharedPreferences.raftEventsFeedDateUntil?.let {
            DATE_FORMAT.format(it.time)
        }

        // Fetch events
        reloadEvents()
        view.hideFeedHeader()
        needsRefresh = false
    }

    /**
     * This init is called when user is on raft level screen.
     */
    fun initialize(raft: Raft, enablePin: Boolean, enableInterested: Boolean, event: Post?) {
        // Makes the same full load as the three-argument overload. The difference is that its
        // early return neither re-seeds nor initialises the events map.
        if (!needsRefresh) {
            viewModel.updateFromRepository()
            return
        }
        view.initRaftLevelContextualCreate(raft)

        viewModel.raft = raft
        viewModel.chatRooms = 0
        view.setEnablePin(enablePin)
        if(enableInterested) {
            filterByInterested()
        }
        view.setRaftFpPk(raft.pk)
        //Analytics
        val screen = Screen("Events Feed")
        Analytics.with(view.activity as Context)
            .screen(screen)

        // Date since
        model.sharedPreferences.raftEventsFeedDateSince?.let {
            viewModel.since = DATE_FORMAT.format(it.time)
        }
        // Date until
        viewModel.until = model.sharedPreferences.raftEventsFeedDateUntil?.let {
            DATE_FORMAT.format(it.time)
        }

        // Fetch events
        reloadEvents()
        view.hideFeedHeader()
        needsRefresh = false
    }

    @Subscribe
    fun onHotToggled(event: ToggleFeedHotEvent) {
        // The toggle becomes the sort label sent to callbackContentListSorted, and the raw boolean
        // is written under the current scope's key. The presenter keeps the value nowhere but in
        // preferences.
        val sortSelected = if (event.hot) "TRENDING" else "RECENT"
        callbackContentListSorted(sortSelected)
        if (viewModel.raft != null) {
            model.sharedPreferences.setRaftEventsFeedHotSort(event.hot)
        } else if (viewModel.channel != null) {
            model.sharedPreferences.setChatEventsFeedHotSort(event.hot)
        } else {
            model.sharedPreferences.setAppLevelEventsFeedHotSort(event.hot)
        }
        reloadEvents()
    }

    /**
     * Calls back-end to load events.
     */
    fun reloadEvents() {
        // Pagination is reset first so that getEvents requests the first page. The empty view is
        // hidden and the loading state shown up front, because results arrive later through the
        // observers registered in init.
        viewModel.resetPagination()
        view.hideEmptyResultsView()
        view.setLoadingView()
        view.setColorTheme()
        viewModel.getEvents()
    }

    @Subscribe
    fun onChangeEventsView(event: FeedViewTypeChangedEvent) {
        val userFrom = model.ownProfile
        val triggerFilter = if (event.compactView) "COLLAPSED" else "EXPANDED"
        val postType = "Event".uppercase(Locale.ROOT)
        // Records the switch to COLLAPSED or EXPANDED, adding raft details when a raft is set. It
        // then rebuilds the adapter from the list the LiveData already holds, so no new request is
        // made; that value is null if nothing has been delivered yet.
        val analyticsData = Track.createContentListViewUpdatedTrack(userFrom, viewModel.raft, "Events Feed", triggerFilter, postType)
        TrackRaft.addRaftInfo(analyticsData!!, viewModel.raft)
        Analytics.with(view.activity as Context)
            .track(analyticsData)

        view.setUpAdapter(
            viewModel.raft,
            viewModel.channel,
            viewModel.eventsLiveData().value,
            model.days,
            viewModel.getTrending()
        )
    }

    @Subscribe
    fun onEventsFeedScrolled(event: EventsFeedScrolled?) {
        // Calls getEvents without resetPagination, so the view model continues from whatever
        // paging state earlier requests left behind.
        viewModel.getEvents()
    }

    @Subscribe
    fun onMoreEventsSuccess(event: MoreEventsSuccessEvent) {
        // A null or empty page appends nothing and only clears the loading flag. A non-empty page
        // is appended to the adapter and the map is refreshed. In both cases the wait overlay is
        // closed.
        if(event.result != null && event.result.size>0) {
            view.updateAdapter(viewModel.raft, event.result, model.days)
            view.updateEventsMap(viewModel.locationsEvents)
        } else {
            view.setIsLoading(false)
        }
        closeWaitOverlay()
    }

    @Subscribe
    fun onShowEventLocation(event: ShowEventLocationEvent) {
        val intent = Intent(view.activity as Context, LocationMapActivity::class.java).apply {
            // Index 0 of the coordinates goes out as longitude and index 1 as latitude, so the
            // array must hold at least two values.
            putExtra("longitude", event.geo.coordinates[0].toDouble())
            putExtra("latitude", event.geo.coordinates[1].toDouble())
            putExtra("location_name", event.name)
        }
        view.activity!!.startActivity(intent)
    }

    @Subscribe
    fun onSendCommentSuccessEvent(event: SendCommentSuccessEvent) {
        view.updateCommentsInPost(event.postReply)
    }

    @Subscribe
    fun onEventPinnedEvent(event: UpdateEventPinnedEvent) {
        view.updateEventPinned(event.event)
    }

    fun pauseVideos() {
        view.pauseVideos()
    }

    fun resumeVideos() {
        view.resumeVideos()
    }

    @Subscribe
    fun onEventRemoved(event: EventRemovedEvent) {
        // Only tells the view that an item was removed; the event's payload is not read.
        view.notifyItemRemoved()
    }

    /**
     * Public entry point that performs a full reloadEvents.
     */
    fun fetchEvents() {
        reloadEvents()
    }

    fun navigateToPostsFeed(resetFilters: Boolean) {
        if (resetFilters) {
            // With resetFilters set, only the view model's filters are cleared; the view's filter
            // bar is not touched here.
            viewModel.clearAllFilters()
        }
        // The no-argument Handler binds to the calling thread's looper, so this must run on a
        // looper thread. The navigation event is posted after 200 ms.
        Handler().postDelayed({
            bus.post(
                NavigateToPostsFeedEvent()
            )
        }, 200)
    }

    /**
     * Navigates to Raft Level -> Posts Tab.
     */
    fun navigateToRaftLevelPostsFeed() {
        // Builds the posts-tab request from the raft's pk, so viewModel.raft must be non-null or
        // the !! throws. The last constructor flag is true only for ranks other than NONE and
        // MEMBER.
        val postsFeedUrl =
            "https://restapi.example/api/post/?crosspost=1&public=1&events=0&order_by=-pin&raft_id=" + viewModel.raft!!.pk
        Handler(Looper.getMainLooper())
            .postDelayed({
                bus.post(
                    StartRaftPostsScreenEvent(
                        viewModel.raft,
                        false,
                        postsFeedUrl,
                        view.activity!!.getString(R.string.posts),
                        viewModel.raft!!.myRank != Raft.UserRank.NONE && viewModel.raft!!.myRank != Raft.UserRank.MEMBER
                    )
                )
            }, 200)
    }

    @Subscribe
    fun onEmptyFeedMessageClicked(event:  EmptyFeedMessageClicked?) {
        // yoursFeed chooses between two actions. When true, it opens a section detail screen
        // listing rafts. When false, it opens the event composer preset to a new event and, at
        // raft scope, to the current raft.
        if (viewModel.yoursFeed) {
            bus.post(
                StartSectionDetailScreenEvent(
                    view.activity.getString(R.string.rafts),
                    "/api/raft/?status=0&exclude_member_rafts=1",
                    true
                )
            )
        } else {
            val intent = Intent(view.activity as Context, EventComposerActivity::class.java)
            if (viewModel.raft != null) {
                intent.putExtra("raft", viewModel.raft as Serializable?)
            }
            intent.putExtra("new_post_type", "new_event_post")
            view.activity.startActivity(intent)
        }
    }

    /**
     * On Events Map Location, opens the events map for the clicked event.
     */
    @Subscribe
    fun onEventLocationClicked(event: EventLocationClickEvent) {
        // Passes the current date range and public value to the map screen. When public is null,
        // as at room scope, 1 is sent instead.
        bus.post(
            OpenEventsMapEvent(
                event.post,
                viewModel.since,
                viewModel.until,
                viewModel.getPublic() ?: 1
            )
        )
    }

    @Subscribe
    fun onDateFilterSelected(event: DateFilterSelectedEvent) {
        // Both calendars start at the current moment. Each case moves them to its range
        // boundaries, formats them with DATE_FORMAT, shows a label, stores start, end and label
        // under the current scope and refetches. Values not listed below are ignored.
        val calendarSince = Calendar.getInstance()
        val calendarUntil = Calendar.getInstance()
        when (event.filter) {
            Upcoming -> {
                // Upcoming clears both ends and deletes the scope's stored range instead of
                // storing nulls.
                viewModel.since = null
                viewModel.until = null
                view.setDateFilterLabel(null)
                if (viewModel.raft != null) {
                    model.sharedPreferences.removeRaftEventsFeedDateFilter()
                } else if (viewModel.channel != null) {
                    model.sharedPreferences.removeChatEventsFeedDateFilter()
                } else {
                    model.sharedPreferences.removeAppLevelEventsFeedDateFilter()
                }
                reloadEvents()
            }
            Today -> {
                // Today runs from 00:01 to 23:59 of the current day, with seconds and milliseconds
                // cleared on both ends.
                calendarSince[Calendar.HOUR_OF_DAY] = 0
                calendarSince[Calendar.MINUTE] = 1
                calendarSince.clear(Calendar.SECOND)
                calendarSince.clear(Calendar.MILLISECOND)
                calendarUntil[Calendar.HOUR_OF_DAY] = 23
                calendarUntil[Calendar.MINUTE] = 59
                calendarUntil.clear(Calendar.SECOND)
                calendarUntil.clear(Calendar.MILLISECOND)
                viewModel.since = DATE_FORMAT.format(calendarSince.time)
                viewModel.until = DATE_FORMAT.format(calendarUntil.time)
                view.setDateFilterLabel(view.activity.getString(R.string.today))
                if (viewModel.raft != null) {
                    model.sharedPreferences.setUpRaftEventsFeedDateFilter(calendarSince.time, calendarUntil.time, view.activity.getString(R.string.today))
                } else if (viewModel.channel != null) {
                    model.sharedPreferences.setUpChatEventsFeedDateFilter(calendarSince.time, calendarUntil.time, view.activity.getString(R.string.today))
                } else {
                    model.sharedPreferences.setUpAppLevelEventsFeedDateFilter(calendarSince.time, calendarUntil.time, view.activity.getString(R.string.today))
                }
                reloadEvents()
            }
            Tomorrow -> {
                calendarSince[Calendar.HOUR_OF_DAY] = 0
                calendarSince[Calendar.MINUTE] = 1
                calendarSince.clear(Calendar.SECOND)
                calendarSince.clear(Calendar.MILLISECOND)
                // Tomorrow uses the same clock times as Today, then shifts both calendars forward
                // one day. The add rolls into the next month or year when needed.
                calendarSince.add(Calendar.DAY_OF_YEAR, 1)
                calendarUntil[Calendar.HOUR_OF_DAY] = 23
                calendarUntil[Calendar.MINUTE] = 59
                calendarUntil.clear(Calendar.SECOND)
                calendarUntil.clear(Calendar.MILLISECOND)
                calendarUntil.add(Calendar.DAY_OF_YEAR, 1)
                viewModel.since = DATE_FORMAT.format(calendarSince.time)
                viewModel.until = DATE_FORMAT.format(calendarUntil.time)
                view.setDateFilterLabel(view.activity.getString(R.string.tomorrow))
                if (viewModel.raft != null) {
                    model.sharedPreferences.setUpRaftEventsFeedDateFilter(calendarSince.time, calendarUntil.time, view.activity.getString(R.string.tomorrow))
                } else if (viewModel.channel != null) {
                    model.sharedPreferences.setUpChatEventsFeedDateFilter(calendarSince.time, calendarUntil.time, view.activity.getString(R.string.tomorrow))
                } else {
                    model.sharedPreferences.setUpAppLevelEventsFeedDateFilter(calendarSince.time, calendarUntil.time, view.activity.getString(R.string.tomorrow))
                }
                reloadEvents()
            }
            ThisWeek -> {
                // Both ends anchor on the first day of the current week, as defined by the default
                // locale's calendar, and until then adds 6 days. With Monday as the first day,
                // running this on a Thursday gives Monday 00:01 to Sunday 23:59.
                calendarSince[java.util.Calendar.DAY_OF_WEEK] = calendarSince.firstDayOfWeek
                calendarSince[java.util.Calendar.HOUR_OF_DAY] = 0
                calendarSince[java.util.Calendar.MINUTE] = 1
                calendarSince.clear(java.util.Calendar.SECOND)
                calendarSince.clear(java.util.Calendar.MILLISECOND)
                calendarUntil[java.util.Calendar.DAY_OF_WEEK] = calendarSince.firstDayOfWeek
                calendarUntil[java.util.Calendar.HOUR_OF_DAY] = 23
                calendarUntil[java.util.Calendar.MINUTE] = 59
                calendarUntil.clear(java.util.Calendar.SECOND)
                calendarUntil.clear(java.util.Calendar.MILLISECOND)
                calendarUntil.add(java.util.Calendar.DAY_OF_WEEK, 6)
                viewModel.since = DATE_FORMAT.format(calendarSince.time)
                viewModel.until = DATE_FORMAT.format(calendarUntil.time)
                view.setDateFilterLabel(view.activity.getString(R.string.this_week))
                if (viewModel.raft != null) {
                    model.sharedPreferences.setUpRaftEventsFeedDateFilter(calendarSince.time, calendarUntil.time, view.activity.getString(R.string.this_week))
                } else if (viewModel.channel != null) {
                    model.sharedPreferences.setUpChatEventsFeedDateFilter(calendarSince.time, calendarUntil.time, view.activity.getString(R.string.this_week))
                } else {
                    model.sharedPreferences.setUpAppLevelEventsFeedDateFilter(calendarSince.time, calendarUntil.time, view.activity.getString(R.string.this_week))
                }
                reloadEvents()
            }
            ThisWeekend -> {
                // The weekend runs from Friday of the current calendar week to two days later.
                // With Monday as the first day, any day of the week gives that week's Friday 00:01
                // to Sunday 23:59. With Sunday as the first day, on a Sunday the range starts five
                // days ahead.
                calendarSince[java.util.Calendar.DAY_OF_WEEK] = java.util.Calendar.FRIDAY
                calendarSince[java.util.Calendar.HOUR_OF_DAY] = 0
                calendarSince[java.util.Calendar.MINUTE] = 1
                calendarSince.clear(java.util.Calendar.SECOND)
                calendarSince.clear(java.util.Calendar.MILLISECOND)
                calendarUntil[java.util.Calendar.DAY_OF_WEEK] = java.util.Calendar.FRIDAY
                calendarUntil[java.util.Calendar.HOUR_OF_DAY] = 23
                calendarUntil[java.util.Calendar.MINUTE] = 59
                calendarUntil.clear(java.util.Calendar.SECOND)
                calendarUntil.clear(java.util.Calendar.MILLISECOND)
                calendarUntil.add(java.util.Calendar.DAY_OF_WEEK, 2)
                viewModel.since = DATE_FORMAT.format(calendarSince.time)
                viewModel.until = DATE_FORMAT.format(calendarUntil.time)
                view.setDateFilterLabel(view.activity.getString(R.string.this_weekend))
                if (viewModel.raft != null) {
                    model.sharedPreferences.setUpRaftEventsFeedDateFilter(calendarSince.time, calendarUntil.time, view.activity.getString(R.string.this_weekend))
                } else if (viewModel.channel != null) {
                    model.sharedPreferences.setUpChatEventsFeedDateFilter(calendarSince.time, calendarUntil.time, view.activity.getString(R.string.this_weekend))
                } else {
                    model.sharedPreferences.setUpAppLevelEventsFeedDateFilter(calendarSince.time, calendarUntil.time, view.activity.getString(R.string.this_weekend))
                }
                reloadEvents()
            }
            NextWeek -> {
                // Both ends anchor on the first day of the current week and move forward one week,
                // and until adds a further 6 days. With Monday as the first day, this gives next
                // Monday 00:01 to the following Sunday 23:59.
                calendarSince[Calendar.DAY_OF_WEEK] = calendarSince.firstDayOfWeek
                calendarSince.add(Calendar.WEEK_OF_YEAR, 1)
                calendarSince[Calendar.HOUR_OF_DAY] = 0
                calendarSince[Calendar.MINUTE] = 1
                calendarSince.clear(Calendar.SECOND)
                calendarSince.clear(Calendar.MILLISECOND)
                calendarUntil[Calendar.DAY_OF_WEEK] = calendarSince.firstDayOfWeek
                calendarUntil.add(Calendar.WEEK_OF_YEAR, 1)
                calendarUntil.add(Calendar.DAY_OF_WEEK, 6)
                calendarUntil[Calendar.HOUR_OF_DAY] = 23
                calendarUntil[Calendar.MINUTE] = 59
                calendarUntil.clear(Calendar.SECOND)
                calendarUntil.clear(Calendar.MILLISECOND)
                viewModel.since = DATE_FORMAT.format(calendarSince.time)
                viewModel.until = DATE_FORMAT.format(calendarUntil.time)
                view.setDateFilterLabel(view.activity.getString(R.string.next_week))
                if (viewModel.raft != null) {
                    model.sharedPreferences.setUpRaftEventsFeedDateFilter(calendarSince.time, calendarUntil.time, view.activity.getString(R.string.next_week))
                } else if (viewModel.channel != null) {
                    model.sharedPreferences.setUpChatEventsFeedDateFilter(calendarSince.time, calendarUntil.time, view.activity.getString(R.string.next_week))
                } else {
                    model.sharedPreferences.setUpAppLevelEventsFeedDateFilter(calendarSince.time, calendarUntil.time, view.activity.getString(R.string.next_week))
                }
                reloadEvents()
            }
            PickDate -> {
                // The picker opens on today's date. On confirmation, the chosen day at 00:01
                // becomes since and until is set to null, so the range is open from that day
                // onward. monthOfYear goes to Calendar.MONTH without adjustment.
                val dpd = DatePickerDialog.newInstance(
                    { _, year, monthOfYear, dayOfMonth ->
                        calendarSince[Calendar.YEAR] = year
                        calendarSince[Calendar.MONTH] = monthOfYear
                        calendarSince[Calendar.DAY_OF_MONTH] = dayOfMonth
                        calendarSince[Calendar.HOUR_OF_DAY] = 0
                        calendarSince[Calendar.MINUTE] = 1
                        calendarSince.clear(Calendar.SECOND)
                        calendarSince.clear(Calendar.MILLISECOND)
                        viewModel.since = DATE_FORMAT.format(calendarSince.time)
                        viewModel.until = null
                        // Set up date for label
                        val labelFormat: SimpleDateFormat = if (model.ownProfile.dateFormat ==
                            "eu") SimpleDateFormat("d/MM/yy", Locale.getDefault())
                        else SimpleDateFormat("MM/d/yy", Locale.getDefault())
                        // The label is day-first when the profile's dateFormat is eu and
                        // month-first otherwise. The same text is stored as the preference label,
                        // with a null end.
                        view.setDateFilterLabel(labelFormat.format(calendarSince.time))
                        if (viewModel.raft != null) {
                            model.sharedPreferences.setUpRaftEventsFeedDateFilter(calendarSince.time, null, labelFormat.format(calendarSince.time))
                        } else if (viewModel.channel != null) {
                            model.sharedPreferences.setUpChatEventsFeedDateFilter(calendarSince.time, null, labelFormat.format(calendarSince.time))
                        } else {
                            model.sharedPreferences.setUpAppLevelEventsFeedDateFilter(calendarSince.time, null, labelFormat.format(calendarSince.time))
                        }
                        reloadEvents()
                    },
                    calendarSince[Calendar.YEAR],
                    calendarSince[Calendar.MONTH],
                    calendarSince[Calendar.DAY_OF_MONTH]
                )
                // The accent uses ColorHelper's current background colour, and the dialog is added
                // to the activity's fragment manager under a fixed tag.
                dpd.setAccentColor(ColorHelper.backgroundColor)
                dpd.show(view.activity.supportFragmentManager, "DatePickerDialog")
            }
            else -> {}
        }
    }

    @Subscribe
    fun onToggleInterested(event: ToggleFeedInterestedEvent) {
        callbackContentFiltered.invoke(
            model.ownProfile,
            viewModel.raft,
            viewModel.channel,
            "Events Feed",
            "Event".uppercase(Locale.ROOT),
            "INTERESTED",
            null,
            null
        );

        // Only the current scope's interest preference is written. interestedFlag is left as it
        // is, so this toggle does not change the observer routing in init.
        if (viewModel.raft != null) {
            model.sharedPreferences.setRaftEventsFeedInterestFilter(event.interested)
        } else if (viewModel.channel != null) {
            model.sharedPreferences.setChatEventsFeedInterestFilter(event.interested)
        } else {
            model.sharedPreferences.setAppLevelEventsFeedInterestFilter(event.interested)
        }

        reloadEvents()
    }

    @Subscribe
    fun onToggleGroups(event: ToggleFeedGroupsEvent) {

        callbackContentFiltered.invoke(
            model.ownProfile,
            viewModel.raft,
            viewModel.channel,
            "Events Feed",
            "Event".uppercase(Locale.ROOT),
            "CHATROOMS",
            null,
            null
        );

        // Worked values: yourGroups true gives 1 at any scope, while false gives 0 at raft scope
        // and null elsewhere. The preference written is always the app-level one, whatever the
        // scope.
        viewModel.chatRooms = if (event.yourGroups) 1 else if (viewModel.raft != null) 0 else null
        model.sharedPreferences.setAppLevelEventsFeedPrivateGroupsFilter(event.yourGroups)
        reloadEvents()
    }

    // Check Location: Start
    @Subscribe
    fun onOpenLocationsDialog(event: FeedLocationFilterEvent?) {
        // Location paging is reset so that the sheet's first batch starts from the beginning.
        model.resetLocationsPagination()
        model.getSuggestedLocations()
    }

    @Subscribe
    fun onSuggestedLocationsReceived(event: SuggestLocationsSuccessEvent) {
        // A new sheet is created when none exists or the previous one is no longer added, for
        // example after it was dismissed. Otherwise the visible sheet's list is replaced.
        if (locationsBottomSheetFragment == null || !locationsBottomSheetFragment!!.isAdded) {
            val locations = event.locations
            locationsBottomSheetFragment = LocationBottomSheetFragment(locations, null, true, true)
            locationsBottomSheetFragment!!.show(
                view.activity!!.supportFragmentManager,
                locationsBottomSheetFragment!!.tag
            )
        } else {
            locationsBottomSheetFragment!!.setLocations(event.locations)
        }
    }

    @Subscribe
    fun onLoadMoreLocations(event: LoadMoreSuggestedLocationsEvent?) {
        // Fetches the next batch without resetting, continuing from the paging state that
        // onOpenLocationsDialog reset.
        model.getSuggestedLocations()
    }

    @Subscribe
    fun onSuggestedLocationsPageReceived(event: SuggestLocationsPageSuccessEvent) {
        // Later pages are appended, while the first batch replaces the list. With no sheet, the
        // page is discarded.
        locationsBottomSheetFragment?.addLocations(event.locations)
    }

    @Subscribe
    fun onSearchPlaces(event: SearchPlacesEvent) {
        model.findPlaces(view.activity, event.query)
    }

    @Subscribe
    fun onAutocompletePredictionsResult(event: PredictionsResultEvent) {
        // Search predictions and nearby places reach the sheet only if it exists; otherwise they
        // are dropped.
        locationsBottomSheetFragment?.setPlacesResult(event.predictions)
    }

    @Subscribe
    fun onCurrentPlacesResult(event: CurrentPlacesResultEvent) {
        locationsBottomSheetFragment?.setNearbyPlaces(event.places)
    }

    @Subscribe
    fun onLocationSelected(event: RaftLocationSelectedEvent) {

        callbackContentFiltered.invoke(
            model.ownProfile,
            viewModel.raft,
            viewModel.channel,
            "Events Feed",
            "Event".uppercase(Locale.ROOT),
            "LOCATION",
            null,
            event.name
        );
        // The name is shown as the label and reported as the location filter. The coordinates from
        // communityLocation and the name are then stored under the current scope before reloading.
        view.setLocationFilterLabel(event.name)
        if (viewModel.raft != null) {
            model.sharedPreferences.setRaftEventsFeedLocation(event.communityLocation.location)
            model.sharedPreferences.setRaftEventsFeedLocationText(event.name)
        } else if (viewModel.channel != null) {
            model.sharedPreferences.setChatEventsFeedLocation(event.communityLocation.location)
            model.sharedPreferences.setChatEventsFeedLocationText(event.name)
        } else {
            model.sharedPreferences.setAppLevelEventsFeedLocation(event.communityLocation.location)
            model.sharedPreferences.setAppLevelEventsFeedLocationText(event.name)
        }
        reloadEvents()
    }

    @Subscribe
    fun onLocationCleared(event: ClearFeedLocationFilterEvent?) {
        // Removal goes through the view model only. Unlike setting a location, no preference is
        // written and callbackContentFiltered is not called.
        viewModel.removeLocation()
        reloadEvents()
    }

    @Subscribe
    fun onShowTopicsFilter(event: FeedTopicFilterEvent?) {
        // The sheet is shown before topics are requested, and the overlay is closed by
        // onGetTopicsSuccess or onGetTopicsFailed.
        showWaitOverlay()
        showTopicsFilterDialog()
        model.resetTopicsPagination()
        model.getPostTopics()
    }

    // Check Location: End

    //Event Topics - Start
    private fun showTopicsFilterDialog() {
        // Shown through the fragment's parent fragment manager, whereas the location sheet uses
        // the activity's manager.
        topicsFilterBottomSheetFragment.show(view.fragment.parentFragmentManager,topicsFilterBottomSheetFragment.tag  )
    }

    @Subscribe
    fun onGetTopicsFailed(event: GetTopicFailedEvent?) {
        closeWaitOverlay()
        ViewUtils.showErrorDialog(
            view.activity as Context,
            view.activity!!.getString(R.string.oops_default_message)
        )
    }

    @Subscribe
    fun onGetTopicsSuccess(event: GetTopicsForEventsSuccessEvent) {
        closeWaitOverlay()
        // Closes the overlay opened by onShowTopicsFilter, then passes the topics to the sheet
        // built at construction.
        topicsFilterBottomSheetFragment.addTopics(event.topics)
    }

    @Subscribe
    fun onTopicsCleared(event: ClearFeedTopicFilterEvent?) {
        viewModel.removeTopics()
        reloadEvents()
    }

    //Event Topics - End
    fun getEventsAdapter(): EventsSection? {
        // Returns the section at position 0 of the view's adapter, or null when the view has no
        // adapter yet.
        return view.sectionAdapter?.getSectionForPosition(0) as EventsSection?
    }

    fun fetchEventsFromEventDate(post: Post) {
        // Filters are cleared on both the view and the view model before the date is set, so only
        // the date filter remains. since becomes the event's start and until is null, giving an
        // open range. Unlike onDateFilterSelected, nothing is written to preferences.
        view.clearAllFilters()
        viewModel.clearAllFilters()
        // prepare view for date join
        viewModel.since = DATE_FORMAT.format(post.event.startDate)
        viewModel.until = null
        val labelFormat: SimpleDateFormat = if (model.ownProfile.dateFormat ==
            "eu") SimpleDateFormat("d/MM/yy", Locale.getDefault())
        else SimpleDateFormat("MM/d/yy", Locale.getDefault())
        view.initFiltersAdapter()
        view.setDateFilterLabel(labelFormat.format(post.event.startDate.time))
        view.setContextualEvent(post)

        // fetch
        reloadEvents()
    }

    fun updateViewModel() {
        viewModel.updateFromRepository()
    }

    @Subscribe
    fun onRefresh(event: RefreshHomePostsEvent) {
        // Timely content is refetched only at app level, the same scope in which initialize()
        // first requests it.
        if (viewModel.channel == null && viewModel.raft == null) {
            viewModel.getTimelyContent()
        }
        reloadEvents()
    }

    @Subscribe
    fun onGetCurrentPlace(event: MyCurrentLocationClickedEvent?) {
        // The current place is looked up only when the fragment reports location permission as
        // granted; otherwise nothing happens here.
        if (view.fragment.isLocationPermissionsGranted(213)) {
            model.getCurrentPlace(view.activity)
        }
    }

    fun filterByTopic(event: SaveFilteredTopicsEvent) {
        // Applies a saved topic selection the same way as the sheet callback, but skips its
        // non-empty check.
        onTopicsSelected(event.selectedIds, event.filterName)
    }

    fun filterByInterested() {
        // Writes the interest preference only at raft scope and turns on the view's interested
        // filter. interestedFlag is not set, which is what sets this apart from the My schedule
        // path.
        if (viewModel.raft != null) {
            model.sharedPreferences.setRaftEventsFeedInterestFilter(true)
        }
        view.setInterestedFilter(true)
        reloadEvents()
    }

    fun filterMySchedule() {
        // The state is set before the reload, and the button is updated with MY_SCHEDULE's id
        // afterwards.
        setUpMyScheduleFilter()
        reloadEvents()
        view.setFilterButton(EventsFilterType.MY_SCHEDULE.id)
    }

    fun setShowPublic() {
        // No fetch is triggered here, so public 1 takes effect on the next reloadEvents.
        viewModel.setPublic(1)
    }

    @Subscribe
    fun refreshJoinedContent(event: RefreshJoinedContentEvent) {
        reloadEvents()
    }

    private fun setUpMyScheduleFilter() {
        // My schedule combines public 0 with interestedFlag true. The observer in init requires
        // the flag to be off for the my-rafts empty state, so results go to the schedule branch
        // instead. The interest preference is written for the current scope.
        viewModel.setPublic(0)
        viewModel.interestedFlag = true
        if (viewModel.raft != null) {
            model.sharedPreferences.setRaftEventsFeedInterestFilter(true)
        } else if (viewModel.channel != null) {
            model.sharedPreferences.setChatEventsFeedInterestFilter(true)
        } else {
            model.sharedPreferences.setAppLevelEventsFeedInterestFilter(true)
        }
    }

    @Subscribe
    fun onFilterByClicked(event: FilterByClickedEvent) {
        // The dialog opens on the filter from getCurrentFilter. A choice below MY_SCHEDULE's id is
        // stored directly as the public value, with the schedule flag cleared. MY_SCHEDULE or
        // higher switches to My schedule. After reloading, the choice is reported as MY_RAFTS,
        // SCHEDULE or COMMUNITY.
        view.showFilterByDialog(getCurrentFilter()) {
            if (it < EventsFilterType.MY_SCHEDULE.id) {
                viewModel.interestedFlag = false
                viewModel.setPublic(it)
            } else {
                setUpMyScheduleFilter()
            }
            reloadEvents()
            view.setFilterButton(it)
            val filterSelected =
                if (it == EventsFilterType.MY_RAFTS.id) "MY_RAFTS"
                else if (it == EventsFilterType.MY_SCHEDULE.id) "SCHEDULE"
                else "COMMUNITY"
            callbackFilterBy(filterSelected);
        }
    }

    fun setDefaultCommunityFilter() {
        // Switches to MY_COMMUNITY only when My schedule or My rafts is active. Calling it while
        // community is already selected causes no refetch.
        if (viewModel.interestedFlag ||
            (viewModel.getPublic() != null && viewModel.getPublic() == EventsFilterType.MY_RAFTS.id)
        ) {
            viewModel.interestedFlag = false
            viewModel.setPublic(EventsFilterType.MY_COMMUNITY.id)
            reloadEvents()
        }
    }

    @Suppress("RedundantIf")
    private fun getCurrentFilter(): Int {
        // interestedFlag takes precedence over public. Public 0 maps to MY_RAFTS, and null or any
        // other value falls back to MY_COMMUNITY, as with the room scope's null.
        return if (viewModel.interestedFlag) {
            EventsFilterType.MY_SCHEDULE.id
        } else if (viewModel.getPublic() != null && viewModel.getPublic() == 0) {
            EventsFilterType.MY_RAFTS.id
        } else {
            // my community
            EventsFilterType.MY_COMMUNITY.id
        }
    }

    fun hideInterestNudge() {
        view.hideInterestNudge()
    }

    @Subscribe
    fun onShowInterestNudge(event: OnShowInterestNudgeEvent) {
        callbackShowInterestNudge(event.y)
    }

    fun updateEvent(event: Post) {
        view.updateEvent(event)
    }

    companion object {
        /**
         * Shared by every instance when formatting request dates. The pattern writes date and time
         * to the millisecond, followed by an RFC 822 numeric zone offset such as +0100. Locale.US
         * keeps digits and symbols fixed whatever the device language, and the 00:01 and 23:59
         * boundaries above are formatted in the device's default time zone.
         */
        @JvmField
        val DATE_FORMAT: DateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.US)
    }
}
