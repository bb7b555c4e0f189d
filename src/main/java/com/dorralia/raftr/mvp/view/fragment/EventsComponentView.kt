/*
 * Drives the events feed from a view binding. It keeps its own copy of the loaded posts and
 * rebuilds the sectioned list from that copy after each change. Pages arrive through setUpAdapter,
 * which replaces, and updateAdapter, which appends without repeated keys. A scroll near the end
 * sets isLoading and posts EventsFeedScrolled; the flag clears when a rebuild runs or the
 * presenter calls setIsLoading. Single-event updates find the post by key, swap it in and rebuild.
 * Filter chip state lives in an inner adapter, and taps change it and post bus events.
 */
package com.dorralia.raftr.mvp.view.fragment

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.R
import com.dorralia.raftr.adapters.EventsSection
import com.dorralia.raftr.adapters.ExploreMixedContentAdapter
import com.dorralia.raftr.adapters.filters.DateFilterViewHolder
import com.dorralia.raftr.adapters.filters.FeedFiltersAdapter
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.PostReply
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.api.entities.WildcardEntity
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentView
import com.dorralia.raftr.contextualCreate.ContextualCreateAdapter
import com.dorralia.raftr.contextualCreate.ContextualCreateAdapter.ContextualCreateTypes
import com.dorralia.raftr.databinding.FragmentEventsComponentBinding
import com.dorralia.raftr.databinding.ItemEventsFilterBinding
import com.dorralia.raftr.events.EventsFeedScrolled
import com.dorralia.raftr.events.PostClicked
import com.dorralia.raftr.events.eventscomponent.EventLocationClickEvent
import com.dorralia.raftr.events.eventsfeed.ClearFeedLocationFilterEvent
import com.dorralia.raftr.events.eventsfeed.ClearFeedTopicFilterEvent
import com.dorralia.raftr.events.eventsfeed.EmptyFeedMessageClicked
import com.dorralia.raftr.events.eventsfeed.FeedLocationFilterEvent
import com.dorralia.raftr.events.eventsfeed.FeedTopicFilterEvent
import com.dorralia.raftr.events.eventsfeed.ToggleFeedGroupsEvent
import com.dorralia.raftr.events.eventsfeed.ToggleFeedHotEvent
import com.dorralia.raftr.events.eventsfeed.ToggleFeedInterestedEvent
import com.dorralia.raftr.events.eventsmap.DateFilterSelectedEvent
import com.dorralia.raftr.events.home.CreateMessageEvent
import com.dorralia.raftr.events.home.FilterByClickedEvent
import com.dorralia.raftr.events.home.NavigationCreateClickedEvent
import com.dorralia.raftr.events.newpost.DialogCreateEventForRoomEvent
import com.dorralia.raftr.events.newpost.DialogCreatePollForRoomEvent
import com.dorralia.raftr.eventsfeed.EventsFilterByBottomSheetFragment
import com.dorralia.raftr.eventsfeed.EventsFilterByBottomSheetFragment.EventsFilterType
import com.dorralia.raftr.eventsfeed.MyScheduleAdapter
import com.dorralia.raftr.storage.RaftrData
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.ThemeUtils
import com.dorralia.raftr.views.EventDateFilterBottomSheetFragment
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter
import java.text.DateFormat
import java.util.Calendar

/**
 * The events feed used at app, raft and channel level: filter chips, the timely events strip (app
 * level), the events grouped by day (or one list when sorted by hot), the my-schedule list and the
 * empty states. User actions leave as bus events for [com.dorralia.raftr.mvp.presenter.fragment.EventsComponentPresenter].
 */
class EventsComponentView(
    fragment: BaseFragment,
    private val binding: FragmentEventsComponentBinding,
    private val raftrData: RaftrData,
    private val callbackPostClicked: (Post) -> Unit,
) : BaseFragmentView(fragment, binding) {

    /**
     * Null while the my-schedule list is shown or before the first rebuild; scroll paging and the
     * tour views work only while it is set.
     */
    var sectionAdapter: SectionedRecyclerViewAdapter? = null
        private set
    /**
     * The posts behind the sections; every rebuild regroups this list, so a change here reaches
     * the screen at the next rebuild.
     */
    private val posts = mutableListOf<Post>()
    private var raft: Raft? = null
    private var trending = false
    /**
     * Guards paging: true from a scroll request until a rebuild or setIsLoading clears it, so a
     * burst of scroll events posts one request.
     */
    private var isLoading = false
    private var enablePin = false
    private var raftFpPk: Int? = null
    private var showInterestNudge = false
    /**
     * Set by showFilterByButton; it decides which stored hot choice is read and whether the groups
     * chip exists.
     */
    private var appLevel = false
    /**
     * Posts that have a place, kept for the map button, which opens the first of them.
     */
    private var locationEvents: List<Post> = emptyList()
    private var timelyContentAdapter: ExploreMixedContentAdapter? = null
    private val filters = FiltersAdapter()

    init {
        val manager = LinearLayoutManager(activity)
        binding.eventsRecycler.layoutManager = manager
        binding.eventsRecycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Asks for the next page once the last rows come into view.
                if (dy > 0 && !isLoading && sectionAdapter != null &&
                    manager.findLastVisibleItemPosition() >= manager.itemCount - 3
                ) {
                    // Set before posting, so later scroll events do not post again until loading
                    // ends. With 30 rows, the request fires once the last visible position reaches
                    // 27.
                    isLoading = true
                    bus.post(EventsFeedScrolled())
                }
            }
        })
        binding.timelyContentList.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        binding.filtersList.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        binding.filterByButton.setOnClickListener { bus.post(FilterByClickedEvent()) }
        binding.emptyResultsButton.setOnClickListener { bus.post(EmptyFeedMessageClicked()) }
        binding.eventsMapButton.setOnClickListener { locationEvents.firstOrNull()?.let { bus.post(EventLocationClickEvent(it)) } }
        // At construction raft is null and appLevel is false, so this first call reads the
        // chat-level hot choice; later calls re-read it for the current level.
        initFiltersAdapter()
    }

    /** The first row's views, for the events tour. */
    val eventOptionsView: View? get() = firstSection()?.firstEventOptionsView
    val eventInterestView: View? get() = firstSection()?.firstEventInterestView
    val eventButtonsView: View? get() = firstSection()?.firstEventButtonsView
    val filterByView: View get() = binding.filterByButton
    val filtersView: View get() = binding.filtersList
    val timelyContentView: View get() = binding.feedHeader

    /**
     * The section at position 0 is the first day's section, or the single hot section. The result
     * is null when the adapter is unset or has no items.
     */
    private fun firstSection(): EventsSection? =
        if ((sectionAdapter?.itemCount ?: 0) > 0) sectionAdapter?.getSectionForPosition(0) as? EventsSection else null

    // region list

    fun setLoadingView() {
        binding.eventsLoading.visibility = View.VISIBLE
    }

    fun setIsLoading(loading: Boolean) {
        isLoading = loading
    }

    fun hideEmptyResultsView() {
        binding.emptyResultsView.visibility = View.GONE
        binding.eventsRecycler.visibility = View.VISIBLE
    }

    /**
     * button is a string resource or null, and null hides the button.
     */
    private fun showEmpty(message: Int, button: Int?) {
        binding.eventsLoading.visibility = View.GONE
        binding.eventsRecycler.visibility = View.GONE
        binding.emptyResultsView.visibility = View.VISIBLE
        binding.emptyResultsMessage.setText(message)
        binding.emptyResultsButton.visibility = if (button != null) View.VISIBLE else View.GONE
        button?.let { binding.emptyResultsButton.setText(it) }
    }

    fun showEmptyMyRaftsEvents() = showEmpty(R.string.no_events_in_my_rafts, R.string.discover_rafts_to_join)

    fun showEmptyMyScheduleEvents() = showEmpty(R.string.no_events_in_my_schedule, null)

    /**
     * Clearing sectionAdapter stops scroll paging and the first-section tour views while this
     * plain list is shown.
     */
    fun setUpMyScheduleAdapter(events: List<Post>) {
        binding.eventsLoading.visibility = View.GONE
        sectionAdapter = null
        val adapter = MyScheduleAdapter({ openPost(it) }, { openPost(it) })
        adapter.setUpEvents(events)
        binding.eventsRecycler.adapter = adapter
    }

    /** Shows [events]: one section per day, or a single list when sorted by hot ([trending] 1). */
    fun setUpAdapter(raft: Raft?, channel: Room?, events: List<Post>?, days: IntArray, trending: Int?) {
        this.raft = raft
        this.trending = trending == 1
        posts.clear()
        posts.addAll(events.orEmpty())
        // An empty page shows the empty state and leaves the old sections hidden but untouched.
        // The create-event button appears only when no channel is given.
        if (posts.isEmpty()) {
            showEmpty(R.string.no_events_found, if (channel == null) R.string.create_event else null)
            return
        }
        rebuildSections()
    }

    fun updateAdapter(raft: Raft?, events: List<Post>, days: IntArray) {
        this.raft = raft
        // Posts whose key is already loaded are dropped, so a page that overlaps the last one does
        // not duplicate rows.
        posts.addAll(events.filter { new -> posts.none { it.pk == new.pk } })
        rebuildSections()
    }

    private fun rebuildSections() {
        binding.eventsLoading.visibility = View.GONE
        hideEmptyResultsView()
        isLoading = false
        // The section adapter is made once and reused; only its sections are replaced.
        val adapter = sectionAdapter ?: SectionedRecyclerViewAdapter().also { sectionAdapter = it }
        adapter.removeAllSections()
        // When sorted by hot, all posts form one section. Otherwise posts are grouped by start
        // day, in the order in which each day first appears in posts.
        val groups = if (trending) listOf(posts.toMutableList())
        else posts.groupBy { dayKey(it) }.values.map { it.toMutableList() }
        groups.forEach { group ->
            val section = EventsSection(activity, raft, activity.getString(R.string.hot), group) { callbackPostClicked(it) }
            adapter.addSection(section)
        }
        // The nudge flag is kept on this view because each rebuild makes a new first section that
        // would not otherwise carry it.
        firstSection()?.showInterestNudge = showInterestNudge
        // The adapter is attached only once; after that a change notice is enough, because the
        // recycler already holds it.
        if (binding.eventsRecycler.adapter !== adapter) binding.eventsRecycler.adapter = adapter
        else adapter.notifyDataSetChanged()
    }

    private fun dayKey(post: Post): Int {
        val calendar = Calendar.getInstance()
        calendar.time = post.event.startDate
        // Day of year stays below 1000, so year × 1000 + day gives one key per calendar day: day
        // 45 of one year and day 45 of the next differ by 1000. The day comes from the device's
        // default Calendar.
        return calendar[Calendar.YEAR] * 1000 + calendar[Calendar.DAY_OF_YEAR]
    }

    /**
     * Used for my-schedule rows: it calls back to the owner and also posts PostClicked with false.
     */
    private fun openPost(post: Post) {
        callbackPostClicked(post)
        bus.post(PostClicked(post, false))
    }

    private fun replace(post: Post) {
        // A post that is not loaded is ignored, and nothing is rebuilt.
        val index = posts.indexOfFirst { it.pk == post.pk }
        if (index >= 0) {
            posts[index] = post
            rebuildSections()
        }
    }

    fun updateEvent(event: Post) = replace(event)

    /**
     * A pin change is handled like any event update, by swapping the post in.
     */
    fun updateEventPinned(event: Post) = replace(event)

    fun updateCommentsInPost(postReply: PostReply) {
        // Only the count changes, so the sections are just notified: a null count becomes 1 and 3
        // becomes 4.
        posts.firstOrNull { it.pk == postReply.pk }?.let {
            it.repliesCount = (it.repliesCount ?: 0) + 1
            sectionAdapter?.notifyDataSetChanged()
        }
    }

    /** A section dropped an event and already shrank its own list. */
    fun notifyItemRemoved() {
        // Walks every adapter position and keeps the distinct sections, since many positions share
        // one section; the posts of those sections are what remains.
        val remaining = (0 until (sectionAdapter?.itemCount ?: 0)).mapNotNull {
            (sectionAdapter?.getSectionForPosition(it) as? EventsSection)?.getPosts()
        }.distinct().flatten()
        // posts is trimmed to the keys still shown, so the next rebuild does not bring a removed
        // event back.
        posts.retainAll { post -> remaining.any { it.pk == post.pk } }
        sectionAdapter?.notifyDataSetChanged()
    }

    /**
     * Many positions map to one section, so distinct leaves each section once, and pause or resume
     * runs once per section.
     */
    private fun sections(): List<EventsSection> =
        (0 until (sectionAdapter?.itemCount ?: 0)).mapNotNull { sectionAdapter?.getSectionForPosition(it) as? EventsSection }.distinct()

    fun pauseVideos() = sections().forEach { it.pauseVideos() }

    fun resumeVideos() = sections().forEach { it.resumeVideos() }

    fun hideInterestNudge() {
        setShowInterestNudge(false)
    }

    fun setShowInterestNudge(show: Boolean) {
        // Stored even when no section exists yet, so the next rebuild applies it.
        showInterestNudge = show
        firstSection()?.let {
            it.showInterestNudge = show
            sectionAdapter?.notifyDataSetChanged()
        }
    }

    fun setEnablePin(enablePin: Boolean) {
        this.enablePin = enablePin
    }

    fun setRaftFpPk(raftPk: Int?) {
        raftFpPk = raftPk
    }

    fun setColorTheme() {
        // Applies the current theme colors to the filter button and the empty-state button, then
        // rebinds the chips so they pick up the theme as well.
        ThemeUtils.setTextColor(binding.filterByButton, ColorHelper.getBackgroundColor())
        ThemeUtils.setTextBackgroundColor(
            binding.emptyResultsButton,
            ContextCompat.getDrawable(activity, R.drawable.rounded_turquoise_join_background),
            ColorHelper.primaryColor
        )
        filters.notifyDataSetChanged()
    }

    /** The event the feed was opened from: the feed starts at its date. */
    fun setContextualEvent(post: Post) {
        // The line shows the event's start date in the default locale's date format.
        binding.contextualEvent.visibility = View.VISIBLE
        binding.contextualEvent.text = activity.getString(
            R.string.events_from_date,
            DateFormat.getDateInstance().format(post.event.startDate)
        )
    }

    // endregion

    // region header, timely content, map

    fun hideFeedHeader() {
        binding.feedHeader.visibility = View.GONE
    }

    fun showFilterByButton() {
        // Must be set before initFiltersAdapter runs, so that the app-level hot choice and the
        // groups chip are used.
        appLevel = true
        binding.filterByButton.visibility = View.VISIBLE
        initFiltersAdapter()
    }

    /**
     * Any id other than my rafts or my schedule shows the community label.
     */
    fun setFilterButton(filterId: Int) {
        binding.filterByButton.setText(
            when (filterId) {
                EventsFilterType.MY_RAFTS.id -> R.string.events_in_my_rafts
                EventsFilterType.MY_SCHEDULE.id -> R.string.my_schedule
                else -> R.string.events_in_my_community
            }
        )
    }

    fun showFilterByDialog(currentFilter: Int, callbackFilterBy: (Int) -> Unit) {
        val dialog = EventsFilterByBottomSheetFragment.newInstance(currentFilter, callbackFilterBy)
        dialog.show(fragment.parentFragmentManager, dialog.tag)
    }

    fun initTimelyContentAdapter() {
        // Without an own profile no adapter is made, and later showTimelyContentEvents only
        // toggles visibility.
        val profile = raftrData.ownProfile ?: return
        timelyContentAdapter = ExploreMixedContentAdapter(activity, profile, callbackPostOpened = { callbackPostClicked(it) })
        timelyContentAdapter?.enabledShadows = true
        binding.timelyContentList.adapter = timelyContentAdapter
    }

    fun showEmptyTimelyContentEvents() {
        binding.timelyContentList.visibility = View.GONE
        binding.emptyTimelyContent.visibility = View.VISIBLE
    }

    fun showTimelyContentEvents(events: List<Post>) {
        binding.timelyContentList.visibility = View.VISIBLE
        binding.emptyTimelyContent.visibility = View.GONE
        timelyContentAdapter?.updateList(events.map { post ->
            WildcardEntity().apply {
                this.post = post
                contentType = "post"
            }
        })
    }

    fun setLocationEvents(events: List<Post>) {
        // toList copies, so later changes to the caller's list do not change what the map button
        // opens.
        locationEvents = events.toList()
    }

    fun initEventsMap() = updateEventsMap(locationEvents)

    /** The raft's or channel's events that have a place; a tap opens them on the events map. */
    fun updateEventsMap(events: List<Post>) {
        locationEvents = events.toList()
        // With 3 located events the button shows and its label carries 3; with none it is hidden.
        binding.eventsMapButton.visibility = if (locationEvents.isEmpty()) View.GONE else View.VISIBLE
        binding.eventsMapButton.text = activity.getString(R.string.events_on_map, locationEvents.size)
    }

    fun hideEventsMap() {
        binding.eventsMapButton.visibility = View.GONE
    }

    // endregion

    // region contextual create

    private fun showContextualCreate(adapter: ContextualCreateAdapter, types: List<ContextualCreateTypes>) {
        binding.contextualCreateRecycler.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        binding.contextualCreateRecycler.adapter = adapter
        binding.contextualCreateRecycler.visibility = View.VISIBLE
        adapter.updateList(types)
    }

    fun initRaftLevelContextualCreate(raft: Raft) {
        this.raft = raft
        // The same create action fills two of the adapter's callbacks, and the other callbacks do
        // nothing.
        val create = { bus.post(NavigationCreateClickedEvent(raft = raft)) }
        showContextualCreate(
            ContextualCreateAdapter({}, create, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, create),
            listOf(ContextualCreateTypes.CONTEXTUAL_CREATE, ContextualCreateTypes.EVENT)
        )
    }

    fun initChannelContextualCreate() {
        // The event, poll and chat entries post a dialog event or a message event, and the final
        // callback also opens the event dialog.
        showContextualCreate(
            ContextualCreateAdapter(
                {}, { bus.post(DialogCreateEventForRoomEvent()) }, { bus.post(DialogCreatePollForRoomEvent()) },
                { bus.post(CreateMessageEvent()) }, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {},
                { bus.post(DialogCreateEventForRoomEvent()) }
            ),
            listOf(ContextualCreateTypes.CONTEXTUAL_CREATE, ContextualCreateTypes.EVENT, ContextualCreateTypes.POLL, ContextualCreateTypes.CHAT)
        )
    }

    // endregion

    // region filters

    fun initFiltersAdapter() {
        // A raft takes precedence over app level, so a raft feed reads the raft's hot choice even
        // when appLevel is set.
        filters.hot = when {
            raft != null -> raftrData.raftEventsFeedHotSort
            appLevel -> raftrData.appLevelEventsFeedHotSort
            else -> raftrData.chatEventsFeedHotSort
        }
        // The groups toggle is restored only at app level, where its chip exists.
        filters.groups = appLevel && raftrData.appLevelEventsFeedPrivateGroupsFilter
        // Setting the adapter again and notifying rebinds every chip with the restored state.
        binding.filtersList.adapter = filters
        filters.notifyDataSetChanged()
    }

    fun clearAllFilters() {
        // Only local chip state and the contextual line are reset here; no bus event is posted.
        filters.date = null
        filters.topic = null
        filters.location = null
        filters.interested = false
        filters.hot = false
        filters.groups = false
        binding.contextualEvent.visibility = View.GONE
        filters.notifyDataSetChanged()
    }

    /**
     * A null label leaves the date chip unset, so its next tap opens the picker.
     */
    fun setDateFilterLabel(label: String?) {
        filters.date = label
        filters.notifyDataSetChanged()
    }

    fun setTopicFilter(name: String?) {
        filters.topic = name
        filters.notifyDataSetChanged()
    }

    fun setLocationFilterLabel(name: String?) {
        filters.location = name
        filters.notifyDataSetChanged()
    }

    fun setInterestedFilter(interested: Boolean) {
        filters.interested = interested
        filters.notifyDataSetChanged()
    }

    /**
     * Date, topic, location, interested, hot and (app level) your-groups chips. A set date, topic
     * or location chip clears its filter when tapped; an unset one opens its picker. The toggles
     * flip.
     */
    private inner class FiltersAdapter : RecyclerView.Adapter<FeedFiltersAdapter.BaseViewHolder<Int>>() {
        var date: String? = null
        var topic: String? = null
        var location: String? = null
        var interested = false
        var hot = false
        var groups = false

        /**
         * Recomputed on each read, so the groups chip appears or disappears with appLevel: 6 chips
         * at app level, 5 otherwise.
         */
        private val chips get() = listOfNotNull(DATE, TOPIC, LOCATION, INTERESTED, HOT, GROUPS.takeIf { appLevel })

        override fun getItemCount() = chips.size

        /**
         * The chip constant doubles as the view type, so each position's type names its chip.
         */
        override fun getItemViewType(position: Int) = chips[position]

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FeedFiltersAdapter.BaseViewHolder<Int> {
            val chip = ItemEventsFilterBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            // The date chip has its own holder, which reports taps with its current label; all
            // other chips share ChipViewHolder.
            return if (viewType == DATE) DateFilterViewHolder({ onDateClicked(it) }, chip) else ChipViewHolder(chip)
        }

        override fun onBindViewHolder(holder: FeedFiltersAdapter.BaseViewHolder<Int>, position: Int) {
            // A recycled holder gets its chip type reset on every bind, since one ChipViewHolder
            // can show topic now and hot later.
            if (holder is ChipViewHolder) holder.type = getItemViewType(position)
            // Only the date holder gets a value; the other chips read their state from the
            // adapter's fields.
            holder.bind(if (getItemViewType(position) == DATE) date else null)
        }

        private fun onDateClicked(label: String?) {
            if (label != null) {
                // A set date is reset by posting the Upcoming filter rather than a null one.
                bus.post(DateFilterSelectedEvent(EventDateFilterBottomSheetFragment.DateFilter.Upcoming))
            } else {
                val sheet = EventDateFilterBottomSheetFragment()
                sheet.show(activity.supportFragmentManager, sheet.tag)
            }
        }

        private inner class ChipViewHolder(private val chip: ItemEventsFilterBinding) : FeedFiltersAdapter.BaseViewHolder<Int>(chip.root) {
            /**
             * Overwritten in onBindViewHolder before bind runs.
             */
            var type = TOPIC

            override fun bind(value: Any?) {
                val context = chip.root.context
                val (label, active) = when (type) {
                    TOPIC -> (topic ?: context.getString(R.string.topics)) to (topic != null)
                    LOCATION -> (location ?: context.getString(R.string.location)) to (location != null)
                    INTERESTED -> context.getString(R.string.interested) to interested
                    HOT -> context.getString(R.string.hot) to hot
                    else -> context.getString(R.string.your_groups) to groups
                }
                chip.filterLabel.text = label
                // Colors go to ThemeUtils as "#" plus the hex of the ARGB int, so 0xFF112233
                // becomes "#ff112233".
                val white = "#${Integer.toHexString(ContextCompat.getColor(context, R.color.white))}"
                val grey = "#${Integer.toHexString(ContextCompat.getColor(context, R.color.background_grey))}"
                // An active chip shows white text on the theme background color; an inactive one
                // shows theme-colored text on grey.
                ThemeUtils.setTextColor(chip.filterLabel, if (active) white else ColorHelper.getBackgroundColor())
                ThemeUtils.setTextBackgroundColor(
                    chip.filterLabel,
                    ContextCompat.getDrawable(context, R.drawable.rounded_grey_attachment_background),
                    if (active) ColorHelper.getBackgroundColor() else grey
                )
                // type is read when the tap happens, so a rebound holder acts as the chip it
                // currently shows.
                chip.filterLabel.setOnClickListener { onChipClicked(type) }
            }
        }

        private fun onChipClicked(type: Int) {
            when (type) {
                // The topic is cleared locally before the clear event, so the chip turns inactive
                // at the rebind below without waiting for the presenter.
                TOPIC -> if (topic != null) {
                    topic = null
                    bus.post(ClearFeedTopicFilterEvent())
                } else bus.post(FeedTopicFilterEvent())
                LOCATION -> if (location != null) {
                    location = null
                    bus.post(ClearFeedLocationFilterEvent())
                } else bus.post(FeedLocationFilterEvent())
                INTERESTED -> {
                    // The flipped value is what gets posted, so listeners receive the new state.
                    interested = !interested
                    bus.post(ToggleFeedInterestedEvent(interested))
                }
                HOT -> {
                    hot = !hot
                    bus.post(ToggleFeedHotEvent(hot))
                }
                GROUPS -> {
                    groups = !groups
                    bus.post(ToggleFeedGroupsEvent(groups))
                }
            }
            // Rebinds every chip so labels and colors match the state just changed.
            notifyDataSetChanged()
        }
    }

    private companion object {
        /**
         * Chip ids; they are also the view types and, in this order, the chip positions.
         */
        const val DATE = 0
        const val TOPIC = 1
        const val LOCATION = 2
        const val INTERESTED = 3
        const val HOT = 4
        const val GROUPS = 5
    }

    // endregion
}
