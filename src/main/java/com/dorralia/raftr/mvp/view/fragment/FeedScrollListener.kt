package com.dorralia.raftr.mvp.view.fragment

import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.views.EndlessRecyclerViewScrollListener

/** Asks the feed for its next page when the list nears its end. */
class FeedScrollListener(private val view: HomeFeedView, manager: RecyclerView.LayoutManager?) :
    EndlessRecyclerViewScrollListener(manager) {

    override fun onLoadMore(page: Int, totalItemsCount: Int, recyclerView: RecyclerView) {
        view.loadMoreItems()
    }
}
