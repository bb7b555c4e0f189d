package com.dorralia.raftr.mvp.view.fragment

import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.events.userprofile.LoadMoreFollowersEvent
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.views.EndlessRecyclerViewScrollListener

/** Asks for the profile's next page of followers when the followers list nears its end. */
class FollowersScrollListener(@Suppress("UNUSED_PARAMETER") view: UserProfileView, manager: RecyclerView.LayoutManager?) :
    EndlessRecyclerViewScrollListener(manager) {

    override fun onLoadMore(page: Int, totalItemsCount: Int, recyclerView: RecyclerView) {
        BusProvider.getInstance().post(LoadMoreFollowersEvent())
    }
}
