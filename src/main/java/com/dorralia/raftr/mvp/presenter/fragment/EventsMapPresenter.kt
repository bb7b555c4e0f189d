/*
 * Drives a map of events, or of one explore section's content, by reacting to bus events posted by
 * the view and the model. `initialize` picks the mode: a non-null section puts the presenter in
 * section mode, otherwise it stores the incoming event filters. Every filter change (hot, your
 * rafts, interested, date range, area, topics) is written to fields on the shared `EventsMapModel`
 * before a reload. A reload shows the wait overlay, resets pagination and asks the model for data.
 * The `@Subscribe` handlers close the overlay and pass whatever content type arrived to the view.
 */
package com.dorralia.raftr.mvp.presenter.fragment

import android.app.DatePickerDialog
import com.squareup.otto.Subscribe
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.ExploreSection
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.base.BasePresenter
import com.dorralia.raftr.events.eventscomponent.GetTopicsForEventsSuccessEvent
import com.dorralia.raftr.events.eventsfeed.ClearFeedTopicFilterEvent
import com.dorralia.raftr.events.eventsfeed.FeedTopicFilterEvent
import com.dorralia.raftr.events.eventsmap.CloseExpandedMapEvent
import com.dorralia.raftr.events.eventsmap.DateFilterSelectedEvent
import com.dorralia.raftr.events.eventsmap.EventsReceivedEvent
import com.dorralia.raftr.events.eventsmap.FilterEventWithAreaEvent
import com.dorralia.raftr.events.eventsmap.LoadMoreMapEvents
import com.dorralia.raftr.events.eventsmap.SectionPostsReceivedEvent
import com.dorralia.raftr.events.explore.SectionRaftsReceivedEvent
import com.dorralia.raftr.events.eventsmap.ToggleHotEvent
import com.dorralia.raftr.events.eventsmap.ToggleInterestedEvent
import com.dorralia.raftr.events.eventsmap.ToggleYourRaftsEvent
import com.dorralia.raftr.events.explore.SectionMixedContentReceivedEvent
import com.dorralia.raftr.mvp.model.fragment.EventsMapModel
import com.dorralia.raftr.mvp.view.fragment.EventsMapView
import com.dorralia.raftr.views.EventDateFilterBottomSheetFragment
import com.dorralia.raftr.views.FilterTopicsBottomSheetFragment
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class EventsMapPresenter(private val model: EventsMapModel,
                         private val view: EventsMapView,
                         activityPresenter: BasePresenter?,
                         ) : BaseFragmentPresenter(model, view, activityPresenter) {

    /**
     * Built once and reused for every topics dialog, seeded with the topic ids saved in shared
     * preferences. The selection callback forwards only when both the id list and the filter name
     * are non-empty, so an empty or null selection changes nothing.
     */
    private val topicsFilterBottomSheetFragment: FilterTopicsBottomSheetFragment = FilterTopicsBottomSheetFragment(
        model.sharedPreferences.selectedTopicsIdsForUpcomingEvents,
        { model.getPostTopics() },
        { selectedTopicsIds, filterName ->
            if(!selectedTopicsIds.isNullOrEmpty() && !filterName.isNullOrEmpty()) {
                onTopicsSelected(selectedTopicsIds, filterName)
            }
        })

    /**
     * Section mode takes precedence: when `section` is non-null, `since`, `until`, `getPublic` and
     * `post` are ignored and never reach the model. Otherwise `initialSince` and `untilDate` are
     * stored, and `initialPost` is kept until the first events page is shown.
     */
    fun initialize(since: String?, until: String?, getPublic: Int, post: Post?, section: ExploreSection?) {
        if(section != null) {
            model.exploreSection = section
            reloadSection()
            view.showSectionInformation(section, isPostsSection())
        } else {
            model.initialSince = since
            model.untilDate = until
            model.initialPost = post
            model.getPublic = getPublic
            reloadEvents()
        }
    }

    /**
     * A null section or a null `apiUrl` falls back to an empty string, so the check yields false
     * rather than throwing; only URLs containing `/api/post/` count as post sections.
     */
    private fun isPostsSection(): Boolean = (model.exploreSection?.apiUrl ?: "").contains("/api/post/")

    /**
     * Pagination is reset so the request starts from the first page, and the map is cleared so the
     * new results are not shown on top of the old ones.
     */
    private fun reloadEvents() {
        showWaitOverlay()
        model.resetPagination()
        model.getEvents()
        view.clearMap()
    }

    private fun reloadSection() {
        showWaitOverlay()
        model.resetPagination()
        model.getSectionContent()
        view.clearMap()
    }

    /**
     * After the events are handed to the view, `initialPost` is dropped, so later pages loaded
     * through `onLoadMoreEvents` are shown without it.
     */
    @Subscribe
    fun onEventsReceived(event: EventsReceivedEvent) {
        closeWaitOverlay()
        view.showEvents(model.ownProfile, event.events, model.initialPost)
        // Clear the initial post once it has been shown
        model.initialPost = null
    }

    /**
     * Unlike `onEventsReceived`, this handler leaves `initialPost` set, so every posts page
     * received passes the same value to the view.
     */
    @Subscribe
    fun onPostsReceived(event: SectionPostsReceivedEvent) {
        closeWaitOverlay()
        view.showPosts(model.ownProfile, event.posts, model.relatedContent, model.initialPost)
    }

    @Subscribe
    fun onMixedContentReceived(event: SectionMixedContentReceivedEvent) {
        closeWaitOverlay()

        // Remove any Rafts which don't have a proper location from the map
        var i = (event.content.size - 1)
        // The list is walked from the end so that removing an item never shifts an index still to
        // be visited. `i--` is a post-decrement, so after the read the removed slot is `i+1`. For
        // example, with size 3: `i` starts at 2, item 2 is read, `i` becomes 1, and `removeAt(2)`
        // drops it if needed. Non-raft entries are always kept, and the event's own list is
        // changed in place.
        while(i >= 0) {
            val entity = event.content[i--]
            if(entity.contentType == "raft") {
                if(entity.raft.location == null) {
                    event.content.removeAt(i+1)
                }
            }
        }

        view.showMixedContent(model.ownProfile, event.content, model.initialPost)
    }

    @Subscribe
    fun onRaftsReceived(event: SectionRaftsReceivedEvent) {
        closeWaitOverlay()
        view.showRafts(event.rafts, model.relatedContent)
    }

    /**
     * No overlay and no pagination reset here, so the model continues from its current page.
     * Section mode and events mode are told apart by whether `exploreSection` is set.
     */
    @Subscribe
    fun onLoadMoreEvents(event: LoadMoreMapEvents) {
        if(model.exploreSection != null) {
            model.getSectionContent()
        } else {
            model.getEvents()
        }
    }

    /**
     * Both date bounds are cleared before reloading, while the date filter label on the view is
     * left as it is.
     */
    @Subscribe
    fun onToggleHot(event: ToggleHotEvent) {
        model.hot = event.hot
        model.sinceDate = null
        model.untilDate = null
        reloadEvents()
    }

    /**
     * The hot, your-rafts and interested toggles always go through `reloadEvents`, whatever
     * `exploreSection` holds.
     */
    @Subscribe
    fun onToggleYourRafts(event: ToggleYourRaftsEvent) {
        model.yourRafts = event.yourRafts
        reloadEvents()
    }

    @Subscribe
    fun onToggleInterested(event: ToggleInterestedEvent) {
        model.interested = event.interested
        reloadEvents()
    }

    /**
     * Both calendars start at the current moment. Each preset moves them, formats them with
     * `EventsComponentPresenter.DATE_FORMAT` into `sinceDate` and `untilDate`, sets the view label
     * and reloads. For example, Today run on day D gives D 00:01 to D 23:59, with seconds and
     * milliseconds zeroed.
     */
    @Subscribe
    fun onDateFilterSelected(event: DateFilterSelectedEvent) {
        val calFrom = Calendar.getInstance()
        val calTo = Calendar.getInstance()

        when(event.filter) {
            EventDateFilterBottomSheetFragment.DateFilter.Upcoming -> {
                model.sinceDate = null
                model.untilDate = null
                view.setDateFilterLabel(null)
                reloadEvents()
            }
            EventDateFilterBottomSheetFragment.DateFilter.Today -> {
                calFrom.set(Calendar.HOUR_OF_DAY, 0)
                calFrom.set(Calendar.MINUTE, 1)
                calFrom.clear(Calendar.SECOND)
                calFrom.clear(Calendar.MILLISECOND)

                calTo.set(Calendar.HOUR_OF_DAY, 23)
                calTo.set(Calendar.MINUTE, 59)
                calTo.clear(Calendar.SECOND)
                calTo.clear(Calendar.MILLISECOND)

                model.sinceDate = EventsComponentPresenter.DATE_FORMAT.format(calFrom.time)
                model.untilDate = EventsComponentPresenter.DATE_FORMAT.format(calTo.time)
                view.setDateFilterLabel(view.getActivity().getString(R.string.today))
                reloadEvents()
            }
            // The time of day is set first and then both ends are moved one day forward, giving
            // 00:01 to 23:59 of the next day.
            EventDateFilterBottomSheetFragment.DateFilter.Tomorrow -> {
                calFrom.set(Calendar.HOUR_OF_DAY, 0)
                calFrom.set(Calendar.MINUTE, 1)
                calFrom.clear(Calendar.SECOND)
                calFrom.clear(Calendar.MILLISECOND)
                calFrom.add(Calendar.DAY_OF_YEAR, 1)

                calTo.set(Calendar.HOUR_OF_DAY, 23)
                calTo.set(Calendar.MINUTE, 59)
                calTo.clear(Calendar.SECOND)
                calTo.clear(Calendar.MILLISECOND)
                calTo.add(Calendar.DAY_OF_YEAR, 1)

                model.sinceDate = EventsComponentPresenter.DATE_FORMAT.format(calFrom.time)
                model.untilDate = EventsComponentPresenter.DATE_FORMAT.format(calTo.time)
                view.setDateFilterLabel(view.getActivity().getString(R.string.tomorrow))
                reloadEvents()
            }
            // `DAY_OF_WEEK` is set to the locale's first day of the week, so the range depends on
            // the default locale. With Monday first, the range runs from Monday 00:01 to Monday
            // plus six days, that is Sunday, 23:59.
            EventDateFilterBottomSheetFragment.DateFilter.ThisWeek -> {
                calFrom.set(Calendar.DAY_OF_WEEK, calFrom.firstDayOfWeek)
                calFrom.set(Calendar.HOUR_OF_DAY, 0)
                calFrom.set(Calendar.MINUTE, 1)
                calFrom.clear(Calendar.SECOND)
                calFrom.clear(Calendar.MILLISECOND)

                calTo.set(Calendar.DAY_OF_WEEK, calFrom.firstDayOfWeek)
                calTo.set(Calendar.HOUR_OF_DAY, 23)
                calTo.set(Calendar.MINUTE, 59)
                calTo.clear(Calendar.SECOND)
                calTo.clear(Calendar.MILLISECOND)
                calTo.add(Calendar.DAY_OF_WEEK, 6)

                model.sinceDate = EventsComponentPresenter.DATE_FORMAT.format(calFrom.time)
                model.untilDate = EventsComponentPresenter.DATE_FORMAT.format(calTo.time)
                view.setDateFilterLabel(view.getActivity().getString(R.string.this_week))
                reloadEvents()
            }
            // The range runs from Friday 00:01 of the current week to Friday plus two days, that
            // is Sunday, 23:59.
            EventDateFilterBottomSheetFragment.DateFilter.ThisWeekend -> {
                calFrom.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY)
                calFrom.set(Calendar.HOUR_OF_DAY, 0)
                calFrom.set(Calendar.MINUTE, 1)
                calFrom.clear(Calendar.SECOND)
                calFrom.clear(Calendar.MILLISECOND)

                calTo.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY)
                calTo.set(Calendar.HOUR_OF_DAY, 23)
                calTo.set(Calendar.MINUTE, 59)
                calTo.clear(Calendar.SECOND)
                calTo.clear(Calendar.MILLISECOND)
                calTo.add(Calendar.DAY_OF_WEEK, 2)

                model.sinceDate = EventsComponentPresenter.DATE_FORMAT.format(calFrom.time)
                model.untilDate = EventsComponentPresenter.DATE_FORMAT.format(calTo.time)
                view.setDateFilterLabel(view.getActivity().getString(R.string.this_weekend))
                reloadEvents()
            }
            // Both ends are anchored to this week's first day and moved one week forward. The end
            // is then moved six more days, so with Monday first the range is next Monday 00:01 to
            // next Sunday 23:59.
            EventDateFilterBottomSheetFragment.DateFilter.NextWeek -> {
                calFrom.set(Calendar.DAY_OF_WEEK, calFrom.firstDayOfWeek)
                calFrom.add(Calendar.WEEK_OF_YEAR, 1)
                calFrom.set(Calendar.HOUR_OF_DAY, 0)
                calFrom.set(Calendar.MINUTE, 1)
                calFrom.clear(Calendar.SECOND)
                calFrom.clear(Calendar.MILLISECOND)

                calTo.set(Calendar.DAY_OF_WEEK, calFrom.firstDayOfWeek)
                calTo.add(Calendar.WEEK_OF_YEAR, 1)
                calTo.add(Calendar.DAY_OF_WEEK, 6)
                calTo.set(Calendar.HOUR_OF_DAY, 23)
                calTo.set(Calendar.MINUTE, 59)
                calTo.clear(Calendar.SECOND)
                calTo.clear(Calendar.MILLISECOND)

                model.sinceDate = EventsComponentPresenter.DATE_FORMAT.format(calFrom.time)
                model.untilDate = EventsComponentPresenter.DATE_FORMAT.format(calTo.time)
                view.setDateFilterLabel(view.getActivity().getString(R.string.next_week_camel))
                reloadEvents()
            }
            // The dialog opens at today's date because `calFrom` is still unchanged at this point.
            // Nothing is stored until the user confirms a date, and cancelling leaves all filters
            // as they were.
            EventDateFilterBottomSheetFragment.DateFilter.PickDate -> {
                val dialog = DatePickerDialog(view.getActivity(), R.style.RaftrDialog,
                    DatePickerDialog.OnDateSetListener { datePicker, year, monthOfYear, dayOfMonth ->
                        calFrom.set(Calendar.YEAR, year)
                        // `monthOfYear` from the picker is zero-based, the same as
                        // `Calendar.MONTH`, so it is set without adjustment.
                        calFrom.set(Calendar.MONTH, monthOfYear)
                        calFrom.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                        calFrom.set(Calendar.HOUR_OF_DAY, 0)
                        calFrom.set(Calendar.MINUTE, 1)
                        calFrom.clear(Calendar.SECOND)
                        calFrom.clear(Calendar.MILLISECOND)

                        // Only the start is set here. untilDate is cleared so the range stays
                        // open-ended.
                        model.sinceDate = EventsComponentPresenter.DATE_FORMAT.format(calFrom.time)
                        model.untilDate = null

                        // The label format follows the profile setting: for day 5 in month 3, `eu`
                        // gives a label starting `5/03/`, and any other value gives one starting
                        // `03/5/`.
                        val dateFormat =
                            if (model.ownProfile.dateFormat == "eu") SimpleDateFormat("d/MM/yy", Locale.getDefault())
                            else SimpleDateFormat("MM/d/yy", Locale.getDefault())
                        view.setDateFilterLabel(dateFormat.format(calFrom.time))
                        reloadEvents()
                    },
                    calFrom.get(Calendar.YEAR),
                    calFrom.get(Calendar.MONTH),
                    calFrom.get(Calendar.DAY_OF_MONTH))
                dialog.show()
            }
        }
    }

    @Subscribe
    fun onCloseExpandedMap(event: CloseExpandedMapEvent) {
        // Closing the expanded map is handed to the activity's back handling rather than done
        // here.
        view.getActivity().onBackPressed()
    }

    /**
     * Unlike the toggles, the area filter reloads whichever mode is active, using `reloadSection`
     * when a section is set.
     */
    @Subscribe
    fun onFilterWithLocation(event: FilterEventWithAreaEvent) {
        model.location = event.location
        if(model.exploreSection != null) {
            reloadSection()
        } else {
            reloadEvents()
        }
    }

    /**
     * The sheet is shown while the topics are still loading. The overlay stays up until
     * `onGetTopicsSuccess` closes it, and topic pagination is reset before the fetch so the list
     * starts from the first page.
     */
    @Subscribe
    fun onShowTopicsFilter(event: FeedTopicFilterEvent) {
        showWaitOverlay()
        showTopicsFilterDialog()
        model.resetTopicsPagination()
        model.getPostTopics()
    }

    /**
     * Shown through the parent fragment's manager under the sheet's own tag.
     */
    private fun showTopicsFilterDialog() = topicsFilterBottomSheetFragment.show(view.getFragment().parentFragmentManager, topicsFilterBottomSheetFragment.tag)

    /**
     * Passes each fetched topics page to the single reused sheet instance.
     */
    @Subscribe
    fun onGetTopicsSuccess(event: GetTopicsForEventsSuccessEvent) {
        closeWaitOverlay()
        topicsFilterBottomSheetFragment.addTopics(event.topics)
    }

    /**
     * Reached from the sheet's callback only after both arguments were checked as non-empty. It
     * stores the selection, labels the filter and reloads in events mode.
     */
    fun onTopicsSelected(selectedTopicsIds: List<String>, filterName: String) {
        model.setSelectedTopics(selectedTopicsIds)
        view.setTopicFilter(filterName)
        reloadEvents()
    }

    /**
     * A null selection clears the topic filter; the topic label on the view is not touched here.
     */
    @Subscribe
    fun onTopicsCleared(event: ClearFeedTopicFilterEvent) {
        model.setSelectedTopics(null)
        reloadEvents()
    }
}
