/*
 * Lists a room's polls. Both initialize overloads and refreshPolls go through loadFirstPage, which
 * opens the wait overlay, resets pagination and fetches. Load-more requests fetch the next page
 * without the overlay. Received polls or a failure close it.
 */
package com.dorralia.raftr.mvp.presenter.fragment

import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.base.BasePresenter
import com.dorralia.raftr.events.channelpolls.LoadMoreChannelPolls
import com.dorralia.raftr.mvp.model.fragment.ChannelPollsModel
import com.dorralia.raftr.mvp.view.fragment.ChannelPollsView
import com.dorralia.raftr.utils.ViewUtils
import com.squareup.otto.Subscribe

class ChannelPollsPresenter(
    private val model: ChannelPollsModel,
    private val view: ChannelPollsView,
    activityPresenter: BasePresenter?
) : BaseFragmentPresenter(model, view, activityPresenter) {

    fun initialize(roomPk: Long, roomImageUrl: String?) {
        model.roomPk = roomPk
        view.initView(null, roomImageUrl)
        loadFirstPage()
    }

    /** A room without an image shows the list without the header. */
    fun initialize(room: Room?) {
        model.room = room
        // Without a room the pk falls back to 0.
        model.roomPk = room?.pk ?: 0
        view.initView(room, room?.image)
        loadFirstPage()
    }

    fun refreshPolls() {
        // The view is refreshed before the first page is requested again.
        view.forceRefresh()
        loadFirstPage()
    }

    private fun loadFirstPage() {
        showWaitOverlay()
        // Pagination is reset before the fetch so the request starts at the first page.
        model.resetPagination()
        model.getPolls()
    }

    @Subscribe
    fun onLoadMore(event: LoadMoreChannelPolls) {
        model.getPolls()
    }

    @Subscribe
    fun onPollsReceived(event: ChannelPollsModel.PollsReceived) {
        closeWaitOverlay()
        // The own profile is passed along with each page of polls.
        view.showPolls(model.getOwnProfile(), event.polls)
    }

    @Subscribe
    fun onPollsFailed(event: ChannelPollsModel.PollsFailed) {
        closeWaitOverlay()
        ViewUtils.showErrorDialog(view.activity, view.activity.getString(R.string.oops_default_message))
    }
}
