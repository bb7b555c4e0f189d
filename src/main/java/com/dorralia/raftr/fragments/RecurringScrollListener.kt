package com.dorralia.raftr.fragments

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.views.EndlessRecyclerViewScrollListener

/**
 * Scroll change events which load the next page of recurring content.
 *
 * @property fragment The current hosting fragment
 */
class RecurringScrollListener(private val fragment: RaftPostsFragment,
                              manager: RecyclerView.LayoutManager)
    : EndlessRecyclerViewScrollListener(manager as LinearLayoutManager) {

    /**
     * aPage from the base listener is ignored; the fragment's own page counter is advanced before
     * fetching so the request asks for the next page.
     */
    override fun onLoadMore(aPage: Int, totalItemsCount: Int, view: RecyclerView) {
        // Increment page and load content
        fragment.page += 1
        fragment.getRecurringContent()
    }
}
