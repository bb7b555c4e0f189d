/*
 * Loads pages of rooms and shares a post to a chosen room, reporting each outcome as a bus event.
 * search cancels any page load in flight, resets paging and loads page 1. Further getRooms calls
 * load the following pages and return early while a load is running or after the last page. postPk
 * must be set before shareEvent.
 */
package com.dorralia.raftr.mvp.model

import com.dorralia.raftr.api.CustomDisposableObserver
import com.dorralia.raftr.api.PagedResult
import com.dorralia.raftr.api.RaftrApiService
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.base.BaseModel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import okhttp3.ResponseBody

/** The user's own channels of the active community, which an event can be shared to, searched and paged. */
class ChooseChannelModel : BaseModel() {

    /**
     * firstPage is true only for a page-1 result, so a receiver can tell a fresh search from a
     * later page.
     */
    class RoomsReceived(val rooms: List<Room>, val firstPage: Boolean)
    class EventShared(val room: Room)
    class ChooseChannelFailed(val message: String?)

    /**
     * Sent as the post id by shareEvent and stays 0 until a caller sets it.
     */
    var postPk: Long = 0
    private var query: String? = null
    private var page = 1
    private var hasMore = true
    /**
     * Non-null while a page load runs. getRooms uses it to refuse a second parallel load.
     */
    private var request: Disposable? = null

    fun search(query: String?) {
        // Disposing stops the old load's delivery, so results from an earlier query cannot arrive
        // after the new search starts.
        request?.dispose()
        request = null
        this.query = query
        page = 1
        hasMore = true
        getRooms()
    }

    fun getRooms() {
        if (!hasMore || request != null) return
        // Captured before the call, because page is only incremented when the result arrives.
        val firstPage = page == 1
        // The request is stored right after subscribing, and results come later through the
        // main-thread scheduler, so the callbacks clear it after this. A missing own profile sends
        // a null community pk.
        compositeSubscription.add(RaftrApiService.getInstance()
            .searchMyRooms(query, page, LIMIT, ownProfile?.activeCommunity?.pk)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : CustomDisposableObserver<PagedResult<Room>>() {
                override fun onNext(result: PagedResult<Room>) {
                    request = null
                    // For example, page 1 with a next link leaves hasMore true and page at 2, so
                    // the next getRooms asks for page 2.
                    hasMore = result.links.next != null
                    page++
                    bus.post(RoomsReceived(result.result, firstPage))
                }

                override fun onError(e: Throwable) {
                    // page and hasMore are kept, so the next getRooms retries the same page.
                    request = null
                    bus.post(ChooseChannelFailed(e.message))
                }
            }).also { request = it })
    }

    /**
     * This is not tracked by request, so a share can run alongside a page load.
     */
    fun shareEvent(room: Room) {
        compositeSubscription.add(RaftrApiService.getInstance()
            .sharePostToRoom(postPk, mapOf("chatroom_id" to room.pk))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : CustomDisposableObserver<ResponseBody>() {
                override fun onNext(result: ResponseBody) {
                    bus.post(EventShared(room))
                }

                override fun onError(e: Throwable) {
                    bus.post(ChooseChannelFailed(e.message))
                }
            }))
    }

    companion object {
        private const val LIMIT = 20
    }
}
