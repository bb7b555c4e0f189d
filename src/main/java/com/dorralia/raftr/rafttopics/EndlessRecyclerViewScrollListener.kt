package com.dorralia.raftr.rafttopics

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Calls [onLoadMore] once each time the list is scrolled to within [visibleThreshold] items of its
 * end, and again only after more items arrived.
 */
abstract class EndlessRecyclerViewScrollListener(
    private val layoutManager: RecyclerView.LayoutManager?,
    private val visibleThreshold: Int = 5
) : RecyclerView.OnScrollListener() {

    private var previousTotalItemCount = 0
    private var loading = true

    override fun onScrolled(view: RecyclerView, dx: Int, dy: Int) {
        val manager = layoutManager ?: return
        val totalItemCount = manager.itemCount
        val lastVisible = when (manager) {
            is GridLayoutManager -> manager.findLastVisibleItemPosition()
            is LinearLayoutManager -> manager.findLastVisibleItemPosition()
            else -> return
        }
        if (totalItemCount < previousTotalItemCount) {
            previousTotalItemCount = totalItemCount
            loading = totalItemCount == 0
        }
        if (loading && totalItemCount > previousTotalItemCount) {
            loading = false
            previousTotalItemCount = totalItemCount
        }
        if (!loading && lastVisible + visibleThreshold > totalItemCount) {
            loading = true
            onLoadMore(totalItemCount, view)
        }
    }

    abstract fun onLoadMore(totalItemsCount: Int, view: RecyclerView?)
}
