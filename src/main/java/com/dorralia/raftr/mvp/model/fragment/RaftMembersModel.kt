/*
 * Loads the admins and members of a raft or a room from RaftrApiService on an IO thread, and
 * reports the results on the main thread by posting events to the shared bus. Each admin list
 * comes back in a single request. The three member lists share one paging state made up of page,
 * hasMoreMembers, loading and generation. Callers set raft or room, sortBy and the query, call
 * resetPagination whenever any of these change, and then call a member fetch repeatedly to append
 * pages.
 */
package com.dorralia.raftr.mvp.model.fragment

import com.dorralia.raftr.api.CustomDisposableObserver
import com.dorralia.raftr.api.PagedResult
import com.dorralia.raftr.api.RaftrApiService
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.base.BaseFragmentModel
import com.dorralia.raftr.events.RaftAdminMembersFailedEvent
import com.dorralia.raftr.events.RaftAdminMembersSuccessEvent
import com.dorralia.raftr.events.RaftMembersSuccessEvent
import com.dorralia.raftr.views.SortOrderSheetFragment

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import timber.log.Timber

class RaftMembersModel: BaseFragmentModel() {

    var raft: Raft? = null
    var room: Room? = null

    private var page = 1
    private var hasMoreMembers: Boolean = true
    /**
     * resetPagination raises this counter, and each request captures it, so a response whose
     * captured value no longer matches belongs to an older sort, query or list.
     */
    private var generation = 0
    /**
     * This is true while a member request of the current generation is in flight, and it blocks a
     * second concurrent request for the same page.
     */
    private var loading = false
    private val limit: Int = 20
    var sortBy: SortOrderSheetFragment.SortBy = SortOrderSheetFragment.SortBy.ALPHABETICAL
    private var query: String? = null
    var isForOnline: Boolean = false

    /**
     * This requires raft to be set. It posts the result list of the response, or the error message
     * (which may be null) as a failure event.
     */
    fun getRaftAdmins() {
            compositeSubscription.add(RaftrApiService.getInstance()
                    .getRaftAdmins(raft!!.pk)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(object: CustomDisposableObserver<PagedResult<Profile>>(){
                        override fun onNext(t: PagedResult<Profile>) {
                            bus.post(RaftAdminMembersSuccessEvent(t.result))
                        }

                        override fun onError(e: Throwable) {
                            Timber.e(e)
                            bus.post(RaftAdminMembersFailedEvent(e.message))
                        }
                    }))
        }

    /**
     * This works like getRaftAdmins but uses the room's pk as a string, so room must be set. It
     * posts the same event types.
     */
    fun getChannelAdmins() {
            compositeSubscription.add(RaftrApiService.getInstance()
                    .getChatRoomAdmins(room!!.pk.toString())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(object: CustomDisposableObserver<PagedResult<Profile>>(){
                        override fun onNext(t: PagedResult<Profile>) {
                            bus.post(RaftAdminMembersSuccessEvent(t.result))
                        }

                        override fun onError(e: Throwable) {
                            Timber.e(e)
                            bus.post(RaftAdminMembersFailedEvent(e.message))
                        }
                    }))
        }

    /**
     * Fetches the next page of raft members, sorted by the string form of sortBy and filtered by
     * query (sent even when null). It does nothing after the last page has been seen or while a
     * request is pending.
     */
    fun getRaftMembers() {
            if (!hasMoreMembers || loading)
                return
            loading = true
            // Example: a page-1 request captures generation 0, then resetPagination raises it to 1
            // and a new page-1 request starts. When the old response arrives, 0 != 1, so it cannot
            // advance page or post stale members.
            val requested = generation
            compositeSubscription.add(RaftrApiService.getInstance()
                    .getRaftMembersSorted(raft!!.pk, page, limit, sortBy.toString(), query)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(object: CustomDisposableObserver<PagedResult<Profile>>(){
                        override fun onNext(t: PagedResult<Profile>) {
                            // A stale response leaves loading alone, because resetPagination
                            // already cleared it and the newer request now owns the flag.
                            if (requested != generation)
                                return
                            loading = false
                            // A null next link marks the last page, and the guard at the top then
                            // stops further calls.
                            hasMoreMembers = t.links.next != null
                            page++
                            bus.post(RaftMembersSuccessEvent(t.result, hasMoreMembers))
                        }

                        // No event is posted on failure. Loading is released only for the current
                        // generation and page is not advanced, so the next call retries the same
                        // page.
                        override fun onError(e: Throwable) {
                            if (requested == generation)
                                loading = false
                            Timber.e(e)
                        }
                    }))
        }

    /**
     * This is the room variant of getRaftMembers and shares the same paging state, so switching
     * lists needs resetPagination first.
     */
    fun getChannelMembers() {
            if (!hasMoreMembers || loading)
                return
            loading = true
            val requested = generation
            compositeSubscription.add(RaftrApiService.getInstance()
                    .getSortedMembersOnlyFromChannel(room!!.pk.toString(), page, limit, sortBy.toString(), query)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(object: CustomDisposableObserver<PagedResult<Profile>>(){
                        override fun onNext(t: PagedResult<Profile>) {
                            if (requested != generation)
                                return
                            loading = false
                            hasMoreMembers = t.links.next != null
                            page++
                            bus.post(RaftMembersSuccessEvent(t.result, hasMoreMembers))
                        }

                        override fun onError(e: Throwable) {
                            if (requested == generation)
                                loading = false
                            Timber.e(e)
                        }
                    }))
        }

    /**
     * This fetches the raft's online members with the same guards, paging state and success event
     * as getRaftMembers.
     */
    fun getRaftOnlineMembers() {
            if (!hasMoreMembers || loading)
                return
            loading = true
            val requested = generation
            compositeSubscription.add(RaftrApiService.getInstance()
                    .getRaftOnlineMembers(raft!!.pk, page, limit, sortBy.toString(), query)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(object: CustomDisposableObserver<PagedResult<Profile>>(){
                        override fun onNext(t: PagedResult<Profile>) {
                            if (requested != generation)
                                return
                            loading = false
                            hasMoreMembers = t.links.next != null
                            page++
                            bus.post(RaftMembersSuccessEvent(t.result, hasMoreMembers))
                        }

                        override fun onError(e: Throwable) {
                            if (requested == generation)
                                loading = false
                            Timber.e(e)
                        }
                    }))
        }

    /**
     * Raising generation invalidates in-flight responses. Clearing loading lets the next fetch
     * start at once instead of waiting for the discarded one.
     */
    fun resetPagination() {
        page = 1
        hasMoreMembers = true
        generation++
        loading = false
    }

    /**
     * This only stores the filter, which takes effect on the next member fetch, normally after
     * resetPagination.
     */
    fun setQuery(query: String?) {
        this.query = query
    }

    override fun getOwnProfile(): Profile {
        return raftrData.ownProfile
    }

}
