/*
 * Fetches a channel's or direct conversation's bookmarked messages page by page, removes a
 * bookmark and votes in a poll. Each result is posted on the bus as one of the nested event
 * classes. Every request goes through call, which subscribes on the io scheduler, delivers on the
 * main thread, keeps the subscription in compositeSubscription and turns any error into
 * BookmarksFailed. Paging state is page and hasMore, which advance only after a successful page.
 */
package com.dorralia.raftr.mvp.model.fragment

import com.dorralia.raftr.activities.MessageDetail
import com.dorralia.raftr.api.CustomDisposableObserver
import com.dorralia.raftr.api.PagedResult
import com.dorralia.raftr.api.RaftrApiService
import com.dorralia.raftr.api.entities.Poll
import com.dorralia.raftr.api.entities.PollOptionRest
import com.dorralia.raftr.base.BaseFragmentModel
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okhttp3.ResponseBody

/** The bookmarked messages of a channel (or of a direct conversation), paged; removing one. */
class BookmarksModel : BaseFragmentModel() {

    class BookmarksReceived(val bookmarks: List<MessageDetail>)
    class BookmarkRemoved(val position: Int)
    class PollRefreshed(val poll: Poll)
    class BookmarksFailed(val message: String?)

    /**
     * This is the channel pk when isRoom is true and the direct conversation pk otherwise;
     * getBookmarks passes it as the first or second argument accordingly.
     */
    var roomPk: String? = null
    var isRoom = true
    private var page = 1
    /**
     * Turns false once a page arrives without a next link, and from then on getBookmarks returns
     * at once.
     */
    private var hasMore = true

    fun getBookmarks() {
        if (!hasMore) return
        val api = RaftrApiService.getInstance()
        call(if (isRoom) api.getRoomBookmarks(roomPk, null, page, LIMIT) else api.getRoomBookmarks(null, roomPk, page, LIMIT)) {
            result: PagedResult<MessageDetail> ->
            hasMore = result.links.next != null
            // Advanced only on success, so a failed request asks for the same page on the next
            // call.
            page++
            bus.post(BookmarksReceived(result.result))
        }
    }

    /**
     * position is not sent to the server; it is handed back in BookmarkRemoved so the receiver
     * knows which row was removed.
     */
    fun removeBookmark(messagePk: String, position: Int) {
        call(RaftrApiService.getInstance().removeMessageBookmark(messagePk)) { _: ResponseBody -> bus.post(BookmarkRemoved(position)) }
    }

    /** The poll is fetched again after the vote so its counts are current. */
    fun votePollOption(option: PollOptionRest, pollPk: Long) {
        val api = RaftrApiService.getInstance()
        // The poll is requested only after the vote call emits, and only the refreshed poll
        // reaches the bus; a failure in either step posts BookmarksFailed.
        call(api.votePollOption(option.pk).flatMap { api.getPoll(pollPk.toInt()) }) { poll: Poll -> bus.post(PollRefreshed(poll)) }
    }

    private fun <T : Any> call(observable: Observable<T>, onResult: (T) -> Unit) {
        compositeSubscription.add(observable
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : CustomDisposableObserver<T>() {
                override fun onNext(result: T) = onResult(result)
                override fun onError(e: Throwable) {
                    bus.post(BookmarksFailed(e.message))
                }
            }))
    }

    companion object {
        private const val LIMIT = 20
    }
}
