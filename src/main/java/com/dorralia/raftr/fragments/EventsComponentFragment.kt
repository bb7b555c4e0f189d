/*
 * Hosts an events feed made of a view binding, an EventsComponentView and an
 * EventsComponentPresenter. All three are created once and reused if the view is created again.
 * Whether the arguments hold a raft chooses the mode. With a raft, the presenter is initialized
 * for that raft, optionally starting at a clicked event's date. Without one, it runs the app-level
 * feed, optionally public and filtered to interested events. After that, the host drives the feed
 * through the public methods, which forward to the presenter or view and do nothing before they
 * exist; filter changes are reported through trackContentFiltered.
 */
package com.dorralia.raftr.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.dorralia.raftr.analytics.Analytics
import com.dorralia.raftr.analytics.Track
import com.dorralia.raftr.analytics.common.TrackRaft
import com.dorralia.raftr.analytics.events.TrackEvents
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.common.extensions.getSerializableCompat
import com.dorralia.raftr.databinding.FragmentEventsComponentBinding
import com.dorralia.raftr.events.filtertopics.SaveFilteredTopicsEvent
import com.dorralia.raftr.events.posts.RefreshHomePostsEvent
import com.dorralia.raftr.mvp.model.fragment.EventsComponentModel
import com.dorralia.raftr.mvp.presenter.fragment.EventsComponentPresenter
import com.dorralia.raftr.mvp.view.fragment.EventsComponentView

/**
 * The events feed hosted by the events tab (app level, [newInstance] with a flag) and by a raft's
 * events page ([newInstance] with the raft). The host's callback hears which event was opened.
 */
class EventsComponentFragment : BaseFragment() {

    /**
     * Inflated once and reused by later onCreateViewEvent calls; it is not cleared in the code
     * shown.
     */
    private var binding: FragmentEventsComponentBinding? = null
    private var eventsView: EventsComponentView? = null
    private var presenter: EventsComponentPresenter? = null
    /**
     * A no-op until newInstance sets it. It is held in a field, not in the arguments.
     */
    private var callbackPostClicked: (Post) -> Unit = {}
    /**
     * Remembered so that a setShowPublic call made before the presenter exists still takes effect
     * in onViewCreated.
     */
    private var showPublic = false
    override val viewModel: BaseViewModel? = null

    private val raft: Raft? get() = arguments?.getSerializableCompat(RAFT, Raft::class.java)

    /**
     * The page name follows the mode: raft feed or app-level feed.
     */
    override fun getPageName(): String = if (raft != null) "Raft Feed Events" else "Feed Events"

    override fun onCreateViewEvent(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        if (binding == null) binding = FragmentEventsComponentBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    /**
     * Builds the view and presenter only on the first call. binding!! requires onCreateViewEvent
     * to have run before that call.
     */
    override fun setPresenterInstance(): BaseFragmentPresenter {
        if (presenter == null) {
            // The click lambda reads callbackPostClicked when a click happens, so it uses whatever
            // callback is current at that time.
            eventsView = EventsComponentView(this, binding!!, sharedPreferences) { callbackPostClicked(it) }
            // The presenter gets the generic filter tracker, a page-viewed tracker for each
            // filter, a sort tracker fixed to "Events Feed" and "EVENT", and an action that shows
            // the interest nudge.
            presenter = EventsComponentPresenter(
                EventsComponentModel(),
                eventsView!!,
                activityPresenter,
                ::trackContentFiltered,
                { filter -> Analytics.with(requireContext()).track(TrackEvents.onEventsPageViewed(profile, filter)) },
                { sort -> trackContentFiltered(profile, raft, null, "Events Feed", "EVENT", sort, null, null) },
                { eventsView?.setShowInterestNudge(true) }
            )
        }
        return presenter!!
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Nothing is initialized if setPresenterInstance has not created the presenter.
        val presenter = presenter ?: return
        val raft = raft
        val args = requireArguments()
        if (raft != null) {
            // A clicked event makes the raft feed open at that event's date.
            val event = args.getSerializableCompat(CLICKED_EVENT, Post::class.java)
            if (event != null) {
                presenter.initialize(raft, args.getBoolean(ENABLE_JOIN), args.getBoolean(ENABLE_INTERESTED), event)
                presenter.fetchEventsFromEventDate(event)
                // The clicked event is removed after use, so a recreated view initializes normally
                // instead of jumping to that date again.
                args.remove(CLICKED_EVENT)
            } else {
                presenter.initialize(raft, args.getBoolean(ENABLE_JOIN), args.getBoolean(ENABLE_INTERESTED))
            }
        } else {
            // Public mode is set before initialize, so the first load already uses it.
            if (showPublic) presenter.setShowPublic()
            presenter.initialize()
            // The interested filter is applied after initialization when the host asked for it.
            if (args.getBoolean(ENABLE_INTERESTED)) presenter.filterByInterested()
        }
    }

    override fun onResume() {
        super.onResume()
        // Videos play only while the fragment is resumed, and pause in onPause.
        presenter?.resumeVideos()
    }

    override fun onPause() {
        presenter?.pauseVideos()
        super.onPause()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed results leave the feed as it is.
        if (resultCode != Activity.RESULT_OK) return
        // A created or edited event comes back as "post": the feed then starts at its date.
        val post = data?.getSerializableCompat("post", Post::class.java)
        // A result without an event reloads the feed from the start.
        if (post?.event != null) presenter?.fetchEventsFromEventDate(post) else presenter?.fetchEvents()
    }

    /** Shows community-wide events rather than only the user's rafts'. */
    fun setShowPublic() {
        showPublic = true
        // Applied at once if the presenter exists; otherwise the flag is applied in onViewCreated.
        presenter?.setShowPublic()
    }

    fun reloadEvents(event: RefreshHomePostsEvent) {
        presenter?.onRefresh(event)
    }

    fun setShowInterestNudge(show: Boolean) {
        eventsView?.setShowInterestNudge(show)
    }

    fun hideInterestNudge() {
        presenter?.hideInterestNudge()
    }

    fun filterByTopic(event: SaveFilteredTopicsEvent) {
        presenter?.filterByTopic(event)
    }

    fun filterMySchedule() {
        presenter?.filterMySchedule()
    }

    fun filterByInterested() {
        presenter?.filterByInterested()
    }

    fun fetchEventsFromEventDate(post: Post) {
        presenter?.fetchEventsFromEventDate(post)
    }

    fun fetchEvents() {
        presenter?.fetchEvents()
    }

    fun onEventUpdated(post: Post) {
        presenter?.updateEvent(post)
    }

    fun setDefaultCommunityFilter() {
        presenter?.setDefaultCommunityFilter()
    }

    /** Brings the header (timely events and filters) back into view. */
    fun expandLayout() {
        // Scrolling to position 0 is what brings the header back.
        binding?.eventsRecycler?.scrollToPosition(0)
    }

    /**
     * Returns null until the view has been created.
     */
    fun geTimelyContentView(): View? = eventsView?.timelyContentView

    /**
     * These views are null until setPresenterInstance has built eventsView.
     */
    val filterByView: View? get() = eventsView?.filterByView
    val filtersView: View? get() = eventsView?.filtersView
    val eventOptionsView: View? get() = eventsView?.eventOptionsView
    val eventInterestView: View? get() = eventsView?.eventInterestView
    val eventButtonsView: View? get() = eventsView?.eventButtonsView

    private fun trackContentFiltered(
        owner: Profile?, raft: Raft?, room: Room?, pageName: String, listType: String,
        filterType: String?, topicFilter: String?, locationFilter: String?
    ) {
        // Skipped when the fragment is detached, because requireContext would throw.
        if (!isAdded) return
        val community = owner?.activeCommunity
        val track = Track.createContentListFilterTrack(
            community?.demographic?.name, community?.name, owner?.analyticsId,
            if (room != null) "Chat Group Events" else pageName, filterType, listType, topicFilter, locationFilter
        )
        // Raft details are added to the track before it is sent.
        TrackRaft.addRaftInfo(track, raft)
        Analytics.with(requireContext()).track(track)
    }

    companion object {
        private const val RAFT = "raft"
        private const val ENABLE_JOIN = "enable_join_button"
        private const val ENABLE_INTERESTED = "enable_interested_button"
        private const val CLICKED_EVENT = "clicked_event"

        /** The app-level feed; [enableInterestedButton] starts it on the interested filter. */
        @JvmStatic
        fun newInstance(enableInterestedButton: Boolean, callbackPostClicked: (Post) -> Unit): EventsComponentFragment =
            EventsComponentFragment().apply {
                this.callbackPostClicked = callbackPostClicked
                // No RAFT argument is stored, which makes raft null and selects the app-level
                // mode.
                arguments = Bundle().apply { putBoolean(ENABLE_INTERESTED, enableInterestedButton) }
            }

        /** A raft's feed; [clickedEvent] makes it start at that event's date. */
        @JvmStatic
        fun newInstance(
            raft: Raft, enableJoinButton: Boolean, enableInterestedButton: Boolean, clickedEvent: Post?,
            callbackPostClicked: (Post) -> Unit
        ): EventsComponentFragment =
            EventsComponentFragment().apply {
                this.callbackPostClicked = callbackPostClicked
                arguments = Bundle().apply {
                    putSerializable(RAFT, raft)
                    putBoolean(ENABLE_JOIN, enableJoinButton)
                    putBoolean(ENABLE_INTERESTED, enableInterestedButton)
                    // A null clickedEvent is stored as null and read back as null, so the raft
                    // feed starts without a date.
                    putSerializable(CLICKED_EVENT, clickedEvent)
                }
            }
    }
}
