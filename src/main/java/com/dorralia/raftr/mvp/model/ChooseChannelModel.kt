package com.dorralia.raftr.mvp.model

import com.dorralia.raftr.api.CustomDisposableObserver
import com.dorralia.raftr.api.PagedResult
import com.dorralia.raftr.api.RaftrApiService
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.base.BaseModel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okhttp3.ResponseBody

/** The user's own channels of the active community, which an event can be shared to, searched and paged. */
class ChooseChannelModel : BaseModel() {

    class RoomsReceived(val rooms: List<Room>, val firstPage: Boolean)
    class EventShared(val room: Room)
    class ChooseChannelFailed(val message: String?)

    var postPk: Long = 0
    private var query: String? = null
    private var page = 1
    private var hasMore = true

    fun search(query: String?) {
        this.query = query
        page = 1
        hasMore = true
        getRooms()
    }

    fun getRooms() {
        if (!hasMore) return
        val firstPage = page == 1
        compositeSubscription.add(RaftrApiService.getInstance()
            .searchMyRooms(query, page, LIMIT, ownProfile?.activeCommunity?.pk)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : CustomDisposableObserver<PagedResult<Room>>() {
                override fun onNext(result: PagedResult<Room>) {
                    hasMore = result.links.next != null
                    page++
                    bus.post(RoomsReceived(result.result, firstPage))
                }

                override fun onError(e: Throwable) {
                    bus.post(ChooseChannelFailed(e.message))
                }
            }))
    }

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
