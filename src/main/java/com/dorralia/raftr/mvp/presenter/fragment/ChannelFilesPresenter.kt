/*
 * Lists the files of a room or a direct conversation. initialize stores both targets, titles the
 * view, wires the view's load-more to the model and loads the first page. Received files and
 * failures close the wait overlay.
 */
package com.dorralia.raftr.mvp.presenter.fragment

import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.base.BasePresenter
import com.dorralia.raftr.mvp.model.fragment.ChannelFilesModel
import com.dorralia.raftr.mvp.view.fragment.ChannelFilesView
import com.dorralia.raftr.utils.ChatUtils
import com.dorralia.raftr.utils.ViewUtils
import com.squareup.otto.Subscribe

/** The files shared in a channel ([Room]) or in the DM with a [Profile]. */
class ChannelFilesPresenter(
    private val model: ChannelFilesModel,
    private val view: ChannelFilesView,
    activityPresenter: BasePresenter?
) : BaseFragmentPresenter(model, view, activityPresenter) {

    fun initialize(room: Room?, profile: Profile?) {
        model.room = room
        model.profile = profile
        // The room's chat name wins; without a room the profile name is used, and with neither the
        // title is null.
        view.initView(room?.let { ChatUtils.getChatRoomName(it) } ?: profile?.name)
        view.onLoadMore = { model.getFiles() }
        // Clearing the view and resetting pagination first makes a repeated initialize start from
        // the first page.
        view.clear()
        model.resetPagination()
        showWaitOverlay()
        model.getFiles()
    }

    @Subscribe
    fun onFilesReceived(event: ChannelFilesModel.FilesReceived) {
        closeWaitOverlay()
        view.showFiles(event.files)
    }

    @Subscribe
    fun onFilesFailed(event: ChannelFilesModel.FilesFailed) {
        closeWaitOverlay()
        ViewUtils.showErrorDialog(view.activity, view.activity.getString(R.string.oops_default_message))
    }
}
