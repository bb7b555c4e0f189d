/*
 * Lists the profiles that liked a comment. initialize stores the comment pk, gives the view the
 * like total, wires its load-more to the model and loads the first page under the wait overlay.
 */
package com.dorralia.raftr.mvp.presenter.fragment

import com.dorralia.raftr.R
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.base.BasePresenter
import com.dorralia.raftr.mvp.model.fragment.CommentsLikesModel
import com.dorralia.raftr.mvp.view.fragment.CommentsLikesView
import com.dorralia.raftr.utils.ViewUtils
import com.squareup.otto.Subscribe

/** Lists who liked a comment, [total] likes in all. */
class CommentsLikesPresenter(
    private val model: CommentsLikesModel,
    private val view: CommentsLikesView,
    activityPresenter: BasePresenter?
) : BaseFragmentPresenter(model, view, activityPresenter) {

    fun initialize(commentPk: Long, total: Int) {
        model.commentPk = commentPk
        // The total goes to the view only; the model gets just the comment pk.
        view.initView(total)
        // Wired before the first fetch so scrolling can request further pages, which load without
        // the overlay.
        view.onLoadMore = { model.getLikes() }
        showWaitOverlay()
        model.getLikes()
    }

    @Subscribe
    fun onLikesReceived(event: CommentsLikesModel.LikesReceived) {
        closeWaitOverlay()
        view.showProfiles(event.profiles)
    }

    @Subscribe
    fun onLikesFailed(event: CommentsLikesModel.LikesFailed) {
        closeWaitOverlay()
        ViewUtils.showErrorDialog(view.activity, view.activity.getString(R.string.oops_default_message))
    }
}
