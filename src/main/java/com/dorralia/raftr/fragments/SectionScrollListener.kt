package com.dorralia.raftr.fragments

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.views.EndlessRecyclerViewScrollListener

/**
 * Scroll change events which load the next page of section content.
 *
 * @property fragment The current hosting fragment
 */
class SectionScrollListener(private val fragment: RaftPostsFragment,
                            manager: RecyclerView.LayoutManager)
    : EndlessRecyclerViewScrollListener(manager as LinearLayoutManager) {

    /**
     * Uses the fragment's shared page counter; the increment must come first so the following page
     * is requested.
     */
    override fun onLoadMore(aPage: Int, totalItemsCount: Int, view: RecyclerView) {
        // Increment page and load content
        fragment.page += 1
        fragment.getSectionContent()
    }
}
