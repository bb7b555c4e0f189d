/*
 * Loads a channel's requests or pending invitations, and lets rows approve or remove a request and
 * the admin remind everyone. Each action opens the wait overlay and a model result closes it. A
 * handled request notifies a callback with its channel and reloads the list from the first page.
 * The mode set in initialize decides how received requests are shown.
 */
package com.dorralia.raftr.mvp.presenter.fragment

import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.ChatRoomRequest
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.base.BasePresenter
import com.dorralia.raftr.events.LoadMoreRequests
import com.dorralia.raftr.events.joinrequests.RemindAllEvent
import com.dorralia.raftr.mvp.model.fragment.ChannelRequestsModel
import com.dorralia.raftr.mvp.view.fragment.ChannelRequestsView
import com.dorralia.raftr.utils.ViewUtils
import com.squareup.otto.Subscribe

/**
 * Lists a channel's join requests, suggestions or pending invitations; approving or removing a
 * request is reported to the two callbacks with the channel.
 */
class ChannelRequestsPresenter(
    private val model: ChannelRequestsModel,
    private val view: ChannelRequestsView,
    activityPresenter: BasePresenter?,
    private val callbackApproved: (Room) -> Unit,
    private val callbackRemoved: (Room) -> Unit
) : BaseFragmentPresenter(model, view, activityPresenter) {

    /** Posted by the request rows: approve ([approve] true) or remove one request. */
    class HandleRequestEvent(val request: ChatRoomRequest, val approve: Boolean)

    fun initialize(roomPk: String?, room: Room?, mode: Int) {
        /**
         * An explicit roomPk wins; otherwise the room's numeric pk is used as text. For example, a
         * null roomPk and a room with pk 42 give "42", and with neither the pk is null.
         */
        model.roomPk = roomPk ?: room?.pk?.toString()
        model.room = room
        /**
         * mode is read back when requests arrive and passed to the view.
         */
        model.mode = mode
        view.initView()
        showWaitOverlay()
        model.resetPagination()
        model.getRequests()
    }

    @Subscribe
    fun onLoadMore(event: LoadMoreRequests) {
        // Further pages load without the overlay.
        model.getRequests()
    }

    @Subscribe
    fun onRemindAll(event: RemindAllEvent) {
        showWaitOverlay()
        model.remindAll()
    }

    @Subscribe
    fun onHandleRequest(event: HandleRequestEvent) {
        showWaitOverlay()
        // approve true approves the request; false removes it.
        if (event.approve) model.approveRequest(event.request) else model.removeRequest(event.request)
    }

    @Subscribe
    fun onRequestsReceived(event: ChannelRequestsModel.RequestsReceived) {
        closeWaitOverlay()
        view.initRequests(event.requests, model.mode)
    }

    @Subscribe
    fun onPendingInvitesReceived(event: ChannelRequestsModel.PendingInvitesReceived) {
        closeWaitOverlay()
        view.initPendingInvites(event.profiles)
    }

    /** The list is loaded again so the handled request leaves it. */
    @Subscribe
    fun onRequestHandled(event: ChannelRequestsModel.RequestHandled) {
        // The request's own chatroom is preferred over the stored room. With neither, no callback
        // runs, but the list still reloads.
        closeWaitOverlay()
        (event.request.chatroom ?: model.room)?.let { if (event.approved) callbackApproved(it) else callbackRemoved(it) }
        // Adapters and pagination are reset before getRequests so the reload starts at page one.
        view.resetAdapters()
        model.resetPagination()
        model.getRequests()
    }

    @Subscribe
    fun onRemindAllSent(event: ChannelRequestsModel.RemindAllSent) {
        closeWaitOverlay()
        view.remindAllSuccess()
    }

    @Subscribe
    fun onRequestsFailed(event: ChannelRequestsModel.RequestsFailed) {
        closeWaitOverlay()
        ViewUtils.showErrorDialog(view.activity, view.activity.getString(R.string.oops_default_message))
    }
}
