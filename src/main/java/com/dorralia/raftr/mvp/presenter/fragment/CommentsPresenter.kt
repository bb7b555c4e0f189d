/*
 * Drives a comments screen that starts either from a post already in hand or from a post key. With
 * a key, the wait overlay goes up and the model fetches the post. The answer arrives on the Otto
 * bus as PostReceived or PostFailed. A received post takes the same path as a post passed in
 * directly, and a failure reports not found.
 */
package com.dorralia.raftr.mvp.presenter.fragment

import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.base.BasePresenter
import com.dorralia.raftr.mvp.model.fragment.CommentsModel
import com.dorralia.raftr.mvp.view.fragment.CommentsView
import com.squareup.otto.Subscribe

/**
 * Shows a post's header and its comments. Opening an event's comments is reported to
 * [callbackEventOpened]; a post that cannot be loaded to [callbackPostNotFound].
 */
class CommentsPresenter(
    private val model: CommentsModel,
    private val view: CommentsView,
    activityPresenter: BasePresenter?,
    private val callbackEventOpened: (Post, Raft?, Room?) -> Unit,
    private val callbackPostNotFound: () -> Unit
) : BaseFragmentPresenter(model, view, activityPresenter) {

    fun initialize(post: Post, addComment: Boolean) {
        view.setCommentsView(post, addComment)
        // Only a post that has an event reports opening, and it passes the post's raft and
        // chatroom, either of which may be null.
        if (post.event != null) callbackEventOpened(post, post.raft, post.chatroom)
    }

    fun initialize(postPk: String?) {
        // A missing key goes straight to not found, without the overlay and without calling the
        // model.
        if (postPk == null) {
            callbackPostNotFound()
            return
        }
        showWaitOverlay()
        model.getPost(postPk)
    }

    fun onDestroy() {
        view.onDestroy()
    }

    @Subscribe
    fun onPostReceived(event: CommentsModel.PostReceived) {
        closeWaitOverlay()
        // A post loaded by key is always shown with addComment false.
        initialize(event.post, false)
    }

    @Subscribe
    fun onPostFailed(event: CommentsModel.PostFailed) {
        closeWaitOverlay()
        callbackPostNotFound()
    }
}
