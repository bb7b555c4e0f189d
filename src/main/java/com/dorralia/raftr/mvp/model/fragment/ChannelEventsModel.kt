/*
 * Pages through a channel's events in two phases, upcoming first and past after, each with its own
 * page counter and hasMore flag. getUpcomingEvents and getPastEvents both route through fetch,
 * which runs the request on the io scheduler, delivers on the main thread and posts EventsFailed
 * on any error. When the upcoming list runs out, the first past page is requested automatically,
 * so a caller can keep calling loadMore. Calling resetPagination starts both lists over.
 */
package com.dorralia.raftr.mvp.model.fragment

import com.dorralia.raftr.api.CustomDisposableObserver
import com.dorralia.raftr.api.PagedResult
import com.dorralia.raftr.api.RaftrApiService
import com.dorralia.raftr.api.entities.ChatMessageLike
import com.dorralia.raftr.base.BaseFragmentModel
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/** Pages through a channel's upcoming and past events, both kept as event messages. */
class ChannelEventsModel : BaseFragmentModel() {

    class UpcomingEventsReceived(val events: List<ChatMessageLike>)
    class PastEventsReceived(val events: List<ChatMessageLike>)
    class EventsFailed(val message: String?)

    var roomPk: Long = 0
    private var upcomingPage = 1
    private var pastPage = 1
    private var hasMoreUpcoming = true
    private var hasMorePast = true

    /**
     * Resets both phases together, so the next loadMore starts again from the first upcoming page.
     */
    fun resetPagination() {
        upcomingPage = 1
        pastPage = 1
        hasMoreUpcoming = true
        hasMorePast = true
    }

    /** Upcoming events come first; past ones are paged once the upcoming list is complete. */
    fun loadMore() {
        if (hasMoreUpcoming) getUpcomingEvents() else getPastEvents()
    }

    fun getUpcomingEvents() {
        if (!hasMoreUpcoming) return
        // The 1 in the second argument here, against the third argument in getPastEvents, is the
        // only difference between the two requests.
        fetch(RaftrApiService.getInstance().getRoomEvents(roomPk, 1, null, upcomingPage, LIMIT)) { result ->
            hasMoreUpcoming = result.links.next != null
            upcomingPage++
            bus.post(UpcomingEventsReceived(result.result))
            // pastPage == 1 means no past page has loaded yet, so the hand-off happens once. For
            // example, with 15 upcoming events and pages of 10, the second upcoming page has no
            // next link and immediately triggers past page 1.
            if (!hasMoreUpcoming && pastPage == 1) getPastEvents()
        }
    }

    fun getPastEvents() {
        if (!hasMorePast) return
        fetch(RaftrApiService.getInstance().getRoomEvents(roomPk, null, 1, pastPage, LIMIT)) { result ->
            hasMorePast = result.links.next != null
            // Like upcomingPage, this advances only after a successful response, so a failed page
            // is retried on the next call.
            pastPage++
            bus.post(PastEventsReceived(result.result))
        }
    }

    private fun fetch(call: Observable<PagedResult<ChatMessageLike>>, onResult: (PagedResult<ChatMessageLike>) -> Unit) {
        compositeSubscription.add(call
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : CustomDisposableObserver<PagedResult<ChatMessageLike>>() {
                override fun onNext(result: PagedResult<ChatMessageLike>) = onResult(result)
                override fun onError(e: Throwable) {
                    bus.post(EventsFailed(e.message))
                }
            }))
    }

    companion object {
        /**
         * This page size applies to both the upcoming and the past request.
         */
        private const val LIMIT = 10
    }
}
