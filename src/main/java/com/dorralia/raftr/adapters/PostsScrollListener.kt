/*
 * On each load-more callback from the endless-scroll base class, fetches the page at the section's
 * next link on the io scheduler and handles the result on the main thread. A successful page is
 * appended to the section, its next link replaces the old one, and the page is appended to the
 * holder's adapter. A null next link stops further requests, and the loading flag keeps requests
 * from overlapping.
 */
package com.dorralia.raftr.adapters

import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.api.CustomDisposableObserver
import com.dorralia.raftr.api.PagedResult
import com.dorralia.raftr.api.RaftrApiService
import com.dorralia.raftr.api.entities.ExploreSection
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.views.EndlessRecyclerViewScrollListener
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Pages a raft spotlight's posts: scrolling to the end of the row loads the section's next page
 * (its "next" link) into the section and the row's adapter.
 */
abstract class PostsScrollListener(
    private val section: ExploreSection,
    private val holder: ExploreSectionsAdapter.RaftSpotlightViewHolder,
    layoutManager: RecyclerView.LayoutManager?,
) : EndlessRecyclerViewScrollListener(layoutManager) {
    /**
     * Set before a request and cleared in both onNext and onError, so a failed page can be retried
     * on a later scroll.
     */
    private var loading = false

    override fun onLoadMore() {
        val next = section.next ?: return
        if (loading) return
        loading = true
        RaftrApiService.getInstance().getExplorePosts(next, null, null, null, null, null, null)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : CustomDisposableObserver<PagedResult<Post>>() {
                override fun onNext(page: PagedResult<Post>) {
                    loading = false
                    section.addPosts(page.result)
                    // A null next link from the response makes the next onLoadMore return at once,
                    // ending paging.
                    section.next = page.links.next
                    // With no adapter on the holder, the page still goes into the section but not
                    // into the row.
                    holder.adapter?.addPosts(page.result)
                }

                override fun onError(e: Throwable) {
                    loading = false
                    super.onError(e)
                }
            })
    }
}
