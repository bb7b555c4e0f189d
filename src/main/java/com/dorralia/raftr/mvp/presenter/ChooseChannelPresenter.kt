/*
 * Drives the channel picker for sharing one event post: it sets up the view, searches rooms, loads
 * more on scroll and shares to the chosen room. It reacts to model and view events through Otto's
 * @Subscribe. The wait overlay is shown before the first search and before a share, and closed
 * when rooms arrive, the share succeeds or a failure event comes in.
 */
package com.dorralia.raftr.mvp.presenter

import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.base.BasePresenter
import com.dorralia.raftr.events.channelevents.SearchRooms
import com.dorralia.raftr.events.channelevents.ShareEvent
import com.dorralia.raftr.mvp.model.ChooseChannelModel
import com.dorralia.raftr.mvp.view.ChooseChannelScrollListener
import com.dorralia.raftr.mvp.view.ChooseChannelView
import com.dorralia.raftr.utils.ViewUtils
import com.squareup.otto.Subscribe

/** Shares an event post to the channel the user picks; the channel is reported to [callbackShared]. */
class ChooseChannelPresenter(
    private val model: ChooseChannelModel,
    private val view: ChooseChannelView,
    private val callbackShared: (Room) -> Unit
) : BasePresenter(model, view) {

    fun initialize(postPk: Long) {
        model.postPk = postPk
        view.initialize()
        showWaitOverlay()
        model.search(null)
    }

    @Subscribe
    fun onSearchRooms(event: SearchRooms) {
        // Adapters are cleared before the new query so the new search's rooms are not appended to
        // the old ones.
        view.resetAdapters()
        model.search(event.query)
    }

    @Subscribe
    fun onLoadMore(event: ChooseChannelScrollListener.LoadMoreChannelsEvent) = model.getRooms()

    @Subscribe
    fun onRoomsReceived(event: ChooseChannelModel.RoomsReceived) {
        closeWaitOverlay()
        view.showRooms(event.rooms)
    }

    @Subscribe
    fun onShare(event: ShareEvent) {
        val room = event.room ?: return
        showWaitOverlay()
        model.shareEvent(room)
    }

    @Subscribe
    fun onEventShared(event: ChooseChannelModel.EventShared) {
        closeWaitOverlay()
        // The callback receives the room before the view finishes.
        callbackShared(event.room)
        view.finish(event.room)
    }

    @Subscribe
    fun onFailed(event: ChooseChannelModel.ChooseChannelFailed) {
        closeWaitOverlay()
        ViewUtils.showErrorDialog(view.activity, view.activity.getString(R.string.oops_default_message))
    }
}
