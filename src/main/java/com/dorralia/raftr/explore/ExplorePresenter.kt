/*
 * Drives the explore screen from a model and a view, reacting to Otto bus events through its
 * @Subscribe handlers. Construction sets up the header, community and list, then calls loadAll,
 * which clears everything and starts the model's requests. Each handler either forwards a result
 * to the view or starts the next model request, and tracking lambdas handed in by the caller
 * report joins, join requests, location changes, map opens and subpage views. A RefreshDataEvent
 * or a community location update reruns loadAll from scratch.
 */
package com.dorralia.raftr.explore

import android.content.Context
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.CommunityLocation
import com.dorralia.raftr.api.entities.ExploreSection
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.base.BasePresenter
import com.dorralia.raftr.events.GetNotificationsCountSuccessEvent
import com.dorralia.raftr.events.eventscomponent.OpenExploreMapEvent
import com.dorralia.raftr.events.explore.JoinByRequestRaftEvent
import com.dorralia.raftr.events.explore.JoinRaftSpotlightEvent
import com.dorralia.raftr.events.explore.JoinRaftSpotlightSuccessEvent
import com.dorralia.raftr.events.explore.JoinRequestRaftSpotlightSuccessEvent
import com.dorralia.raftr.events.explore.LoadMoreSectionPagesEvent
import com.dorralia.raftr.events.explore.LoadMoreSectionsEvent
import com.dorralia.raftr.events.explore.PinnedAnnouncementsReceivedEvent
import com.dorralia.raftr.events.explore.RefreshDataEvent
import com.dorralia.raftr.events.explore.SectionContentReceivedEvent
import com.dorralia.raftr.events.explore.SectionPageHighlightReceivedEvent
import com.dorralia.raftr.events.explore.SectionPageSelectedEvent
import com.dorralia.raftr.events.explore.SectionPagesReceivedEvent
import com.dorralia.raftr.events.explore.SectionsFetchFailedEvent
import com.dorralia.raftr.events.explore.SeeAllSectionEvent
import com.dorralia.raftr.events.raftinfo.OpenLocationsDialogEvent
import com.dorralia.raftr.events.raftinfo.SuggestLocationsSuccessEvent
import com.dorralia.raftr.views.LocationBottomSheetFragment
import com.dorralia.raftr.events.explore.ShowEmptyExploreEvent
import com.dorralia.raftr.events.explore.ShowSectionPageIndexEvent
import com.dorralia.raftr.events.explore.UpdateCommunityLocationSuccessEvent
import com.dorralia.raftr.events.home.RetrieveTooltipsSuccessEvent
import com.dorralia.raftr.events.raftfp.JoinRaftFailedEvent
import com.dorralia.raftr.nudge.UserNudge
import com.dorralia.raftr.utils.ViewUtils
import com.squareup.otto.Subscribe

/**
 * The explore page: its section pages (tabs), the sections of the selected page with their
 * highlight, pinned announcements, the notifications counter and nudge, and joining rafts from
 * the spotlight.
 */
class ExplorePresenter(
    private val model: ExploreModel,
    private val view: ExploreView,
    activityPresenter: BasePresenter?,
    private val onSubpageViewed: (id: Int, title: String) -> Unit,
    private val trackLocationChanged: (CommunityLocation) -> Unit,
    private val trackRaftJoined: (Raft) -> Unit,
    private val trackJoinRequestRemoved: (Raft) -> Unit,
    private val trackJoinRequested: (Raft) -> Unit,
    private val trackContentMapAction: (screen: String, section: ExploreSection, profile: Profile) -> Unit,
    private val onNudgeClicked: () -> Unit
) : BaseFragmentPresenter(model, view, activityPresenter) {

    /**
     * The view is set up before loadAll, because loadAll clears and shows loading on that same
     * view.
     */
    init {
        view.setHeaderToolbar(model.ownProfile)
        view.loadCommunity(model.ownProfile)
        view.initRecyclerView()
        loadAll()
    }

    /**
     * Sections are reset and the view cleared before any new request goes out, so stale pages or
     * announcements cannot mix with fresh results.
     */
    private fun loadAll() {
        model.resetSections()
        view.clearSectionPages()
        view.clearAnnouncements()
        view.showLoadingExplore()
        // These two property reads discard their values; they are kept only for what the getters
        // do.
        model.loiNearMe
        model.announcements
        model.retrieveNotificationsCount()
        model.retrieveTooltips()
    }

    /** Called when the page is shown again: counters and tooltips may have changed meanwhile. */
    fun checkForUpdates() {
        view.setHeaderToolbar(model.ownProfile)
        model.retrieveNotificationsCount()
        model.retrieveTooltips()
    }

    /** A raft opened from a section may have changed: its section is loaded again. */
    fun refreshSection() {
        model.reloadSection(model.sectionId)
    }

    fun setNudgeView(nudges: List<UserNudge>?) {
        // A null list, or one without the notifications nudge title, hides the nudge.
        if (shouldShowNotificationsNudge(nudges)) view.showNotificationsNudge() else view.hideNotificationsNudge()
    }

    fun hideNotificationsNudge() = view.hideNotificationsNudge()

    @Subscribe
    fun onSectionPages(event: SectionPagesReceivedEvent) = view.showSectionPages(event.sectionPages)

    @Subscribe
    fun onLoadMoreSectionPages(event: LoadMoreSectionPagesEvent) = model.fetchSectionPages()

    @Subscribe
    fun onShowSectionPageIndex(event: ShowSectionPageIndexEvent) {
        // With no section pages loaded yet the request does nothing.
        model.sectionPages?.let { view.showSectionPagesList(it) }
    }

    @Subscribe
    fun onSectionPageSelected(event: SectionPageSelectedEvent) {
        // The tab is selected and loading shown before the request, so the old page's sections are
        // not shown as current; a null page name is reported as an empty string.
        view.selectSectionPageTab(event.sectionPage)
        view.showLoadingExplore()
        onSubpageViewed(event.sectionPage.pk, event.sectionPage.name.orEmpty())
        model.loadSectionPage(event.sectionPage)
    }

    @Subscribe
    fun onHighlight(event: SectionPageHighlightReceivedEvent) = view.showHighlight(event.highlight)

    @Subscribe
    fun onSectionContent(event: SectionContentReceivedEvent) {
        // Sections are drawn only once sectionsToLoad is zero or below: an event seen with 2 left
        // draws nothing, a later one seen with 0 draws every section with content in one update.
        if (model.sectionsToLoad <= 0) view.updateSections(model.getSectionsWithContent(), model.ownProfile)
    }

    @Subscribe
    fun onLoadMoreSections(event: LoadMoreSectionsEvent) {
        // Another getter read kept for its effect; the returned sections are not used here.
        model.localizedSections
    }

    @Subscribe
    fun onEmpty(event: ShowEmptyExploreEvent) = view.showEmptySection(model.ownProfile)

    @Subscribe
    fun onSectionsFailed(event: SectionsFetchFailedEvent) {
        view.showEmptySection(model.ownProfile)
        // The empty state and a generic error dialog are shown together, the dialog built on the
        // activity cast to Context.
        ViewUtils.showErrorDialog(view.activity as Context, view.activity.getString(R.string.oops_default_message))
    }

    @Subscribe
    fun onRefresh(event: RefreshDataEvent) = loadAll()

    @Subscribe
    fun onAnnouncements(event: PinnedAnnouncementsReceivedEvent) = view.showAnnouncements(event.announcements)

    @Subscribe
    fun onNotificationsCount(event: GetNotificationsCountSuccessEvent) = view.updateNotificationsCounter(event.count)

    @Subscribe
    fun onTooltip(event: RetrieveTooltipsSuccessEvent) =
        view.updateTooltips(event.tooltip, model.hasNonMemberRafts(), model.ownProfile)

    @Subscribe
    fun onSeeAllSection(event: SeeAllSectionEvent) {
        // The section is recorded in the model before navigating, a null apiUrl stored as empty;
        // if the view's fragment is not an ExploreFragment, only the record happens.
        model.setSectionToUpdate(event.section.pk, event.section.apiUrl.orEmpty())
        (view.fragment as? ExploreFragment)?.navigateToSectionDetailFragment(event.section.name, event.section.apiUrl, true, event.section)
    }

    @Subscribe
    fun onOpenMap(event: OpenExploreMapEvent) {
        // Nothing is tracked when the event carries no section.
        event.section?.let { trackContentMapAction("EXPLORE", it, model.ownProfile) }
    }

    @Subscribe
    fun onJoinRaft(event: JoinRaftSpotlightEvent) = model.joinRaft(event.raft.pk, event.position)

    @Subscribe
    fun onJoinByRequest(event: JoinByRequestRaftEvent) {
        // A raft without a requestId (null or empty) gets a new membership request, one with a
        // requestId has it cancelled, so the same action toggles.
        if (event.raft.requestId.isNullOrEmpty()) model.sendRaftMembershipRequest(event.raft, event.position, null)
        else model.cancelJoinRaftRequest(event.raft, event.position)
    }

    @Subscribe
    fun onRaftJoined(event: JoinRaftSpotlightSuccessEvent) {
        trackRaftJoined(event.raft)
        view.updateRaftSpotlight(event.raft, event.adapterPosition)
    }

    @Subscribe
    fun onJoinRequestChanged(event: JoinRequestRaftSpotlightSuccessEvent) {
        // isCancel picks which tracking lambda runs; the spotlight card at adapterPosition is
        // updated either way.
        if (event.isCancel) trackJoinRequestRemoved(event.raft) else trackJoinRequested(event.raft)
        view.updateRequestRaftSpotlight(event.raft, event.adapterPosition)
    }

    @Subscribe
    fun onJoinFailed(event: JoinRaftFailedEvent) =
        ViewUtils.showErrorDialog(view.activity as Context, view.activity.getString(R.string.oops_default_message))

    /** A section's "change location": the community's locations, in a sheet; the one picked becomes the caller's. */
    @Subscribe
    fun onOpenLocations(event: OpenLocationsDialogEvent) {
        // Pagination is reset first so each opening lists locations from the first page;
        // suggestedLocations is read only for its getter's effect.
        model.resetLocationsPagination()
        model.suggestedLocations
    }

    @Subscribe
    fun onLocations(event: SuggestLocationsSuccessEvent) {
        // The sheet gets the current community location, or null, to mark; picking one hands it to
        // saveCommunityLocation and nothing else.
        LocationBottomSheetFragment(event.locations, model.communityLocation?.location).apply {
            raftLocationSelectedCallback = { model.saveCommunityLocation(it) }
        }.show(view.supportFragmentManager, null)
    }

    /** The community location was changed: the sections near the new one are loaded. */
    @Subscribe
    fun onCommunityLocationUpdated(event: UpdateCommunityLocationSuccessEvent) {
        // Tracking runs before the reload and is skipped when the model has no community location.
        model.communityLocation?.let(trackLocationChanged)
        loadAll()
    }

    /**
     * The event carries no data, so the handler only runs the caller's onNudgeClicked lambda.
     */
    @Subscribe
    fun onNotificationsNudge(event: ViewNotificationsNudgeClickEvent) = onNudgeClicked()
}
