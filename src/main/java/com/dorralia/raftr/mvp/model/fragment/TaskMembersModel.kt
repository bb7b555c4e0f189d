/*
 * Pages two member lists of one task item, those who completed it and those who have not, each
 * with its own search query and paging held in a Pages object. search resets that list and raises
 * its generation, so a response from an older query arriving later is dropped. Results and
 * failures go out on the bus, tagged with the list they belong to.
 */
package com.dorralia.raftr.mvp.model.fragment

import com.dorralia.raftr.api.CustomDisposableObserver
import com.dorralia.raftr.api.PagedResult
import com.dorralia.raftr.api.RaftrApiService
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.base.BaseFragmentModel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/** Pages through the members who completed a task, and those who have not yet, each searchable. */
class TaskMembersModel : BaseFragmentModel() {

    class MembersReceived(val completed: Boolean, val members: List<Profile>, val count: Int, val firstPage: Boolean)
    class MembersFailed(val message: String?)

    /** One of the two lists: its query and paging. */
    private class Pages {
        var query: String? = null
        var page = 1
        var hasMore = true
        var loading = false
        var generation = 0
    }

    var itemPk: String? = null
    var raft: Raft? = null
    private val completedPages = Pages()
    private val incompletePages = Pages()

    fun search(completed: Boolean, query: String?) {
        val pages = if (completed) completedPages else incompletePages
        // A blank query, such as spaces only, is stored as null and so is sent as no query.
        pages.query = query?.takeIf { it.isNotBlank() }
        pages.page = 1
        pages.hasMore = true
        // loading is cleared so the new search is not blocked by a request for the old query still
        // in flight.
        pages.loading = false
        pages.generation++
        getMembers(completed)
    }

    fun getMembers(completed: Boolean) {
        val itemPk = itemPk ?: return
        val pages = if (completed) completedPages else incompletePages
        // One request per list at a time: a call while one is loading, or after the last page,
        // does nothing.
        if (!pages.hasMore || pages.loading) return
        pages.loading = true
        val firstPage = pages.page == 1
        val generation = pages.generation
        // The completed list sends 1 and the other list sends 0 as the completion filter.
        compositeSubscription.add(RaftrApiService.getInstance()
            .getTaskMembers(itemPk, if (completed) 1 else 0, pages.query, pages.page, LIMIT)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : CustomDisposableObserver<PagedResult<Profile>>() {
                override fun onNext(result: PagedResult<Profile>) {
                    if (generation != pages.generation) return
                    pages.loading = false
                    pages.hasMore = result.links.next != null
                    pages.page++
                    bus.post(MembersReceived(completed, result.result, result.count, firstPage))
                }

                override fun onError(e: Throwable) {
                    if (generation != pages.generation) return
                    pages.loading = false
                    bus.post(MembersFailed(e.message))
                }
            }))
    }

    companion object {
        private const val LIMIT = 20
    }
}
