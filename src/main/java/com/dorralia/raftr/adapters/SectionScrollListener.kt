/*
 * On each load-more callback, requests the section's next link with the call that matches the
 * row's adapter: rafts for ExploreRaftsAdapter, people for ExplorePeopleAdapter, posts for any
 * other adapter. load runs the request on the io scheduler and handles it on the main thread. It
 * stores the new next link, then appends the page to both the section and the adapter. The loading
 * flag, set in load and cleared on success or error, allows one request at a time.
 */
package com.dorralia.raftr.adapters

import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.api.CustomDisposableObserver
import com.dorralia.raftr.api.PagedResult
import com.dorralia.raftr.api.RaftrApiService
import com.dorralia.raftr.api.entities.ExploreSection
import com.dorralia.raftr.views.EndlessRecyclerViewScrollListener
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Pages an explore section's row: scrolling to its end loads the section's next page (rafts,
 * people or posts, as the row shows) into the section and the row's adapter.
 */
abstract class SectionScrollListener(
    private val section: ExploreSection,
    private val holder: ExploreSectionsAdapter.SectionViewHolder,
    layoutManager: RecyclerView.LayoutManager?,
) : EndlessRecyclerViewScrollListener(layoutManager) {
    private var loading = false

    override fun onLoadMore() {
        // No next link means no more pages, and no adapter means nowhere to show them; either way
        // nothing is requested.
        val next = section.next ?: return
        val adapter = holder.adapter ?: return
        if (loading) return
        val api = RaftrApiService.getInstance()
        // The adapter's type, not the section, picks both the endpoint and which add methods
        // receive the page.
        when (adapter) {
            is ExploreRaftsAdapter -> load(api.getExploreRafts(next, null, null)) {
                section.addRafts(it)
                adapter.addRafts(it)
            }
            is ExplorePeopleAdapter -> load(api.getExplorePeople(next, null, null)) {
                section.addPeople(it)
                adapter.addPeople(it)
            }
            else -> load(api.getExplorePosts(next, null, null, null, null, null, null)) {
                section.addPosts(it)
                adapter.addPosts(it)
            }
        }
    }

    private fun <T> load(request: Observable<PagedResult<T>>, onPage: (List<T>) -> Unit) {
        // Set before subscribing, so a scroll callback that arrives while the request runs is
        // dropped by the check in onLoadMore.
        loading = true
        request.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : CustomDisposableObserver<PagedResult<T>>() {
                override fun onNext(page: PagedResult<T>) {
                    loading = false
                    // The next link is stored before the page is added; a null link ends paging
                    // for this section.
                    section.next = page.links.next
                    onPage(page.result)
                }

                override fun onError(e: Throwable) {
                    // Cleared so that a later scroll can retry the same next link, which is still
                    // in the section.
                    loading = false
                    super.onError(e)
                }
            })
    }
}
