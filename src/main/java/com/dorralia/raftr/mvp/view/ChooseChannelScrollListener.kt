package com.dorralia.raftr.mvp.view

import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.views.EndlessRecyclerViewScrollListener

/** Asks for the next page of channels when the channel list nears its end. */
class ChooseChannelScrollListener(manager: RecyclerView.LayoutManager?) : EndlessRecyclerViewScrollListener(manager) {

    /** Posted when more channels are wanted. */
    class LoadMoreChannelsEvent

    override fun onLoadMore(page: Int, totalItemsCount: Int, recyclerView: RecyclerView) {
        BusProvider.getInstance().post(LoadMoreChannelsEvent())
    }
}
