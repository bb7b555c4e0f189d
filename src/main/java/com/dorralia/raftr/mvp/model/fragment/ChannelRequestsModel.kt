/*
 * Loads one of three lists for a channel, chosen by mode: pending invitations as profiles, or join
 * requests or suggestions as ChatRoomRequest entries. All three share the single page and hasMore
 * state. The class also approves or removes a request and reminds all invitees, posting each
 * outcome as a nested event class. Every request goes through call, which runs on the io
 * scheduler, delivers on the main thread and turns any error into RequestsFailed. Because the
 * counters are shared, switching mode without resetPagination continues at the old list's page.
 */
package com.dorralia.raftr.mvp.model.fragment

import com.dorralia.raftr.api.CustomDisposableObserver
import com.dorralia.raftr.api.PagedResult
import com.dorralia.raftr.api.RaftrApiService
import com.dorralia.raftr.api.entities.ChatRoomRequest
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.base.BaseFragmentModel
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okhttp3.ResponseBody
import retrofit2.Response

/**
 * The join requests, suggestions or pending invitations of one channel (by mode), paged, and the
 * answers to them.
 */
class ChannelRequestsModel : BaseFragmentModel() {

    class RequestsReceived(val requests: List<ChatRoomRequest>)
    class PendingInvitesReceived(val profiles: List<Profile>)
    class RequestHandled(val request: ChatRoomRequest, val approved: Boolean)
    class RemindAllSent
    class RequestsFailed(val message: String?)

    var roomPk: String? = null
    var room: Room? = null
    /**
     * SUGGESTIONS (2) loads suggestions and PENDING_INVITATIONS (3) loads invitations; 1, or any
     * other value, loads join requests.
     */
    var mode = 1
    private var page = 1
    private var hasMore = true

    fun resetPagination() {
        page = 1
        hasMore = true
    }

    fun getRequests() {
        if (!hasMore) return
        val api = RaftrApiService.getInstance()
        if (mode == PENDING_INVITATIONS) {
            call(api.getChannelPendingInvites(roomPk, page, LIMIT)) { result ->
                onPage(result)
                bus.post(PendingInvitesReceived(result.result))
            }
        } else {
            // Both request lists come from the same endpoint and differ only in this string. For
            // example, mode 2 sends suggest and mode 1 sends join.
            val type = if (mode == SUGGESTIONS) "suggest" else "join"
            call(api.getChannelRequests(roomPk, type, page, LIMIT)) { result ->
                onPage(result)
                bus.post(RequestsReceived(result.result))
            }
        }
    }

    fun approveRequest(request: ChatRoomRequest) {
        call(RaftrApiService.getInstance().approveChannelRequest(request.pk)) {
            // The true flag marks an approval; removeRequest posts the same event with false.
            bus.post(RequestHandled(request, true))
        }
    }

    fun removeRequest(request: ChatRoomRequest) {
        // This call yields a retrofit Response rather than a body, so an HTTP error status lands
        // here and becomes RequestsFailed with the status message; only transport or parsing
        // failures reach onError.
        call(RaftrApiService.getInstance().cancelRequest(request.pk.toString())) { response: Response<Void> ->
            if (response.isSuccessful) bus.post(RequestHandled(request, false))
            else bus.post(RequestsFailed(response.message()))
        }
    }

    fun remindAll() {
        call(RaftrApiService.getInstance().remindChannelInvites(roomPk)) { _: ResponseBody -> bus.post(RemindAllSent()) }
    }

    /**
     * Shared by both list branches and run only on success, so a failed request repeats the same
     * page next time.
     */
    private fun onPage(result: PagedResult<*>) {
        hasMore = result.links.next != null
        page++
    }

    private fun <T : Any> call(observable: Observable<T>, onResult: (T) -> Unit) {
        compositeSubscription.add(observable
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : CustomDisposableObserver<T>() {
                override fun onNext(result: T) = onResult(result)
                override fun onError(e: Throwable) {
                    bus.post(RequestsFailed(e.message))
                }
            }))
    }

    companion object {
        /**
         * This page size applies to all three lists.
         */
        private const val LIMIT = 20
        private const val SUGGESTIONS = 2
        private const val PENDING_INVITATIONS = 3
    }
}
