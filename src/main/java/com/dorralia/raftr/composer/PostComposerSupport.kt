package com.dorralia.raftr.composer

import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.views.EndlessRecyclerViewScrollListener

/** Hands the composer every state of its view model while the calling coroutine runs. */
suspend fun onCreateRepeatBlock(composer: ComposerActivity) = composer.viewModel.onCreateCollection(composer)

/** Pages through the users offered for tagging as the list scrolls. */
fun createUsersScrollListener(
    composer: ComposerActivity,
    layoutManager: RecyclerView.LayoutManager?
): EndlessRecyclerViewScrollListener = object : EndlessRecyclerViewScrollListener(layoutManager) {
    override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
        composer.viewModel.loadMoreUsers(page)
    }
}
