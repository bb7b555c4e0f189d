/*
 * Coordinates the events tab: it loads the profile-based feeds and the notification count, and
 * tracks which community was last loaded. On bus events it reloads when the active community
 * changes, and passes topic filters, counts and nudge state to the view. Nudge and discover clicks
 * are handed back to the host through the two constructor callbacks. `currentCommunity` on the
 * model is the shared state that decides whether a tab selection needs a reload.
 */
package com.dorralia.raftr.mvp.presenter.fragment

import android.content.Intent
import com.squareup.otto.Subscribe
import com.dorralia.raftr.analytics.nudges.TrackNudge
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.base.BasePresenter
import com.dorralia.raftr.events.GetNotificationsCountSuccessEvent
import com.dorralia.raftr.events.filtertopics.SaveFilteredTopicsEvent
import com.dorralia.raftr.events.home.ChangeActiveCommunitySuccessEvent
import com.dorralia.raftr.events.home.DiscoverRaftsClickedEvent
import com.dorralia.raftr.events.home.NavigationTabSelectedEvent
import com.dorralia.raftr.events.posts.RefreshHomePostsEvent
import com.dorralia.raftr.explore.ViewNotificationsNudgeClickEvent
import com.dorralia.raftr.explore.shouldShowNotificationsNudge
import com.dorralia.raftr.fragments.EventsComponentFragment
import com.dorralia.raftr.fragments.shouldShowInterestNudge
import com.dorralia.raftr.mvp.model.fragment.EventsModel
import com.dorralia.raftr.mvp.view.fragment.EventsView
import com.dorralia.raftr.nudge.UserNudge

class EventsPresenter(
    private val model: EventsModel,
    private val view: EventsView,
    activityPresenter: BasePresenter?,
    private val callbackNudgeClick: () -> Unit,
    private val callbackDiscoverRafts: () -> Unit
) : BaseFragmentPresenter(model, view, activityPresenter) {

    /**
     * Runs only while the inherited `needsRefresh` flag is true and clears it afterwards, so
     * repeated calls do nothing until the flag is set again.
     */
    fun initialize() {
        if (!needsRefresh) return

        reloadFeeds()
        view.initEvents()
        needsRefresh = false
    }

    @Subscribe
    fun onGetNotificationsCountSuccessEvent(event: GetNotificationsCountSuccessEvent) {
        view.updateNotificationsCounter(event.count)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        view.onActivityResult(requestCode, resultCode, data)
    }

    @Subscribe
    fun onActiveCommunityChanged(event: ChangeActiveCommunitySuccessEvent) {
        // Saved topics are removed before reloading, so the new community's feeds are not filtered
        // by the old community's topics.
        model.removeSavedTopics()
        reloadFeeds()
        view.setCommunity(model.ownProfile)
    }

    /**
     * Records the active community in `currentCommunity` for the check in
     * `onNavigationTabSelected`. The posts refresh is requested by posting `RefreshHomePostsEvent`
     * on the bus.
     */
    private fun reloadFeeds() {
        view.initWithProfile(model.ownProfile)

        model.currentCommunity = model.ownProfile.activeCommunity

        model.retrieveNotificationsCount()
        bus.post(RefreshHomePostsEvent())
    }

    @Subscribe
    fun onNavigationTabSelected(event: NavigationTabSelectedEvent) {
        // Reloads only when a community was loaded before and its `pk` differs from the profile's
        // active one; while `currentCommunity` is null, a tab selection does nothing.
        if (model.currentCommunity != null && model.currentCommunity!!.pk != model.ownProfile.activeCommunity.pk) {
            reloadFeeds()
        }
    }

    fun reloadEvents(event: RefreshHomePostsEvent) {
        view.reloadEvents(event)
    }

    /**
     * A null list hides both nudges. Otherwise each nudge is decided on its own, and only the
     * notifications nudge is reported as viewed.
     */
    fun setNudgeView(nudges: List<UserNudge>?) {
        if (nudges != null) {
            if (nudges.shouldShowNotificationsNudge()) {
                TrackNudge.trackNotificationsNudgeViewed(nudges)
                view.showNotificationsNudge()
            } else {
                view.hideNotificationsNudge()
            }
            if (nudges.shouldShowInterestNudge()) {
                view.showInterestNudge()
            } else {
                view.hideInterestNudge()
            }
        } else {
            view.hideNotificationsNudge()
            view.hideInterestNudge()
        }
    }

    @Subscribe
    fun onNotificationsNudgeClicked(event: ViewNotificationsNudgeClickEvent) {
        callbackNudgeClick.invoke()
    }

    @Subscribe
    fun onTopicsSelected(event: SaveFilteredTopicsEvent) {
        view.filterByTopics(event)
    }

    @Subscribe
    fun onDiscoverRaftsClicked(event: DiscoverRaftsClickedEvent) {
        callbackDiscoverRafts.invoke()
    }

    fun filterMySchedule() {
        view.filterMySchedule()
    }

    /**
     * Throws if the view has no events component fragment yet.
     */
    fun getEventsFragment(): EventsComponentFragment {
        return view.eventsComponentFragment!!
    }
}
