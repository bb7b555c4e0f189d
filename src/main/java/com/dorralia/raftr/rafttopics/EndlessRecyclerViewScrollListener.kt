/*
 * Adapts the shared endless-scroll listener for screens that page by item count. It drops the page
 * number it is given, and subclasses implement the two-argument onLoadMore.
 */
package com.dorralia.raftr.rafttopics

import androidx.recyclerview.widget.RecyclerView

/** The app's [com.dorralia.raftr.views.EndlessRecyclerViewScrollListener], told only the item count. */
abstract class EndlessRecyclerViewScrollListener(layoutManager: RecyclerView.LayoutManager?) :
    com.dorralia.raftr.views.EndlessRecyclerViewScrollListener(layoutManager) {

    override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView?) = onLoadMore(totalItemsCount, view)

    abstract fun onLoadMore(totalItemsCount: Int, view: RecyclerView?)
}
