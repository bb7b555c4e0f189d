/*
 * Shows a room's upcoming and past events. initialize and forceRefresh request the upcoming list
 * under the wait overlay, and further pages come through loadMore. Each received list, or a
 * failure, closes the overlay.
 */
package com.dorralia.raftr.mvp.presenter.fragment

import com.dorralia.raftr.R
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.base.BasePresenter
import com.dorralia.raftr.events.channelevents.LoadMoreEvents
import com.dorralia.raftr.mvp.model.fragment.ChannelEventsModel
import com.dorralia.raftr.mvp.view.fragment.ChannelEventsView
import com.dorralia.raftr.utils.ViewUtils
import com.squareup.otto.Subscribe

class ChannelEventsPresenter(
    private val model: ChannelEventsModel,
    private val view: ChannelEventsView,
    activityPresenter: BasePresenter?
) : BaseFragmentPresenter(model, view, activityPresenter) {

    fun initialize(roomPk: Long, roomImageUrl: String?) {
        model.roomPk = roomPk
        view.initView(roomImageUrl)
        showWaitOverlay()
        // Only the upcoming list is requested here; past events appear when the model posts
        // PastEventsReceived.
        model.getUpcomingEvents()
    }

    /** Drops what is shown and loads both lists again from their first page. */
    fun forceRefresh() {
        // The adapter is emptied before pagination resets, so the first page is not appended to
        // stale rows.
        view.resetAdapter()
        model.resetPagination()
        showWaitOverlay()
        model.getUpcomingEvents()
    }

    @Subscribe
    fun onLoadMore(event: LoadMoreEvents) {
        // Later pages load without the overlay.
        model.loadMore()
    }

    @Subscribe
    fun onUpcomingEvents(event: ChannelEventsModel.UpcomingEventsReceived) {
        closeWaitOverlay()
        view.showUpcomingEvents(event.events)
    }

    @Subscribe
    fun onPastEvents(event: ChannelEventsModel.PastEventsReceived) {
        closeWaitOverlay()
        view.showPastEvents(event.events)
    }

    @Subscribe
    fun onEventsFailed(event: ChannelEventsModel.EventsFailed) {
        closeWaitOverlay()
        ViewUtils.showErrorDialog(view.activity, view.activity.getString(R.string.oops_default_message))
    }
}
