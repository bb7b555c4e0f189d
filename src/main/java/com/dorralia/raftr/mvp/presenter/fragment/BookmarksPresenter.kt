/*
 * Loads a room's bookmarks page by page into the view and removes a bookmark at its row position.
 * It also forwards poll votes, refreshes the voted poll, and opens images and videos full screen.
 * Every action that shows the wait overlay relies on a model result event to close it: a list, a
 * removal, a poll or a failure.
 */
package com.dorralia.raftr.mvp.presenter.fragment

import com.dorralia.raftr.R
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.base.BasePresenter
import com.dorralia.raftr.events.OnImageClicked
import com.dorralia.raftr.events.OnVideoClicked
import com.dorralia.raftr.events.bookmarks.LoadMoreBookmarks
import com.dorralia.raftr.events.bookmarks.RemoveBookmark
import com.dorralia.raftr.events.posts.PollOptionClickedEvent
import com.dorralia.raftr.mvp.model.fragment.BookmarksModel
import com.dorralia.raftr.mvp.view.fragment.BookmarksView
import com.dorralia.raftr.utils.ViewUtils
import com.squareup.otto.Subscribe

/** The bookmarked messages of a channel or conversation: paging, removal, media and poll votes. */
class BookmarksPresenter(
    private val model: BookmarksModel,
    private val view: BookmarksView,
    activityPresenter: BasePresenter?,
    private val callbackPollVoted: (PollOptionClickedEvent) -> Unit
) : BaseFragmentPresenter(model, view, activityPresenter) {

    fun initialize(roomPk: String?, roomImageUrl: String?, isRoom: Boolean) {
        // roomPk and isRoom are set before getBookmarks so the request can read them from the
        // model.
        model.roomPk = roomPk
        model.isRoom = isRoom
        view.initView(roomImageUrl)
        showWaitOverlay()
        model.getBookmarks()
    }

    @Subscribe
    fun onLoadMore(event: LoadMoreBookmarks) = model.getBookmarks()

    @Subscribe
    fun onBookmarksReceived(event: BookmarksModel.BookmarksReceived) {
        closeWaitOverlay()
        view.showBookmarks(model.getOwnProfile(), event.bookmarks)
    }

    /** Only removals from this list carry a row position. */
    @Subscribe
    fun onRemoveBookmark(event: RemoveBookmark) {
        // An event missing its id or position is dropped without a request.
        val id = event.id ?: return
        val position = event.position ?: return
        showWaitOverlay()
        model.removeBookmark(id, position)
    }

    @Subscribe
    fun onBookmarkRemoved(event: BookmarksModel.BookmarkRemoved) {
        closeWaitOverlay()
        // The position is the one sent with the removal request, handed back by the model.
        view.removeBookmark(event.position)
    }

    @Subscribe
    fun onPollOptionClicked(event: PollOptionClickedEvent) {
        // Poll clicks without a chat message are ignored: no overlay, no callback and no vote.
        if (event.chatMessage == null) return
        showWaitOverlay()
        // The callback is told before the vote request is sent.
        callbackPollVoted(event)
        model.votePollOption(event.option, event.pollPk)
    }

    @Subscribe
    fun onPollRefreshed(event: BookmarksModel.PollRefreshed) {
        closeWaitOverlay()
        view.refreshPoll(event.poll)
    }

    @Subscribe
    fun onImageClicked(event: OnImageClicked) = view.showFullScreenImage(null, null, event.url, event.images)

    @Subscribe
    fun onVideoClicked(event: OnVideoClicked) {
        // A click without a video does nothing.
        event.video?.let { view.showFullScreenVideo(null, null, it) }
    }

    @Subscribe
    fun onBookmarksFailed(event: BookmarksModel.BookmarksFailed) {
        closeWaitOverlay()
        ViewUtils.showErrorDialog(view.activity, view.activity.getString(R.string.oops_default_message))
    }
}
