/*
 * Pages through the polls of the channel given by roomPk, posting each page as PollsReceived and
 * any failure as PollsFailed. Requests run on the io scheduler and are delivered on the main
 * thread. page and hasMore advance only on success, and resetPagination starts over from the first
 * page.
 */
package com.dorralia.raftr.mvp.model.fragment

import com.dorralia.raftr.api.CustomDisposableObserver
import com.dorralia.raftr.api.PagedResult
import com.dorralia.raftr.api.RaftrApiService
import com.dorralia.raftr.api.entities.ChatMessageLike
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.base.BaseFragmentModel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/** Pages through the polls shared in one channel. */
class ChannelPollsModel : BaseFragmentModel() {

    class PollsReceived(val polls: List<ChatMessageLike>)
    class PollsFailed(val message: String?)

    var roomPk: Long = 0
    var room: Room? = null
    private var page = 1
    private var hasMore = true

    fun resetPagination() {
        page = 1
        hasMore = true
    }

    fun getPolls() {
        // Once a response has come back without a next link, calls return here until
        // resetPagination.
        if (!hasMore) return
        compositeSubscription.add(RaftrApiService.getInstance().getRoomPolls(roomPk, page, LIMIT)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : CustomDisposableObserver<PagedResult<ChatMessageLike>>() {
                override fun onNext(result: PagedResult<ChatMessageLike>) {
                    hasMore = result.links.next != null
                    // Advanced only after a successful response, so a failed page is requested
                    // again on the next call.
                    page++
                    bus.post(PollsReceived(result.result))
                }

                override fun onError(e: Throwable) {
                    bus.post(PollsFailed(e.message))
                }
            }))
    }

    companion object {
        private const val LIMIT = 10
    }
}
