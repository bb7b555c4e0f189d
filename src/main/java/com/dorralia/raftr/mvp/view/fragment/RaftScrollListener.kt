package com.dorralia.raftr.mvp.view.fragment

import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.events.userprofile.LoadMoreUserRaftsEvent
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.views.EndlessRecyclerViewScrollListener

/** Asks for the profile's next page of rafts when the rafts list nears its end. */
class RaftScrollListener(@Suppress("UNUSED_PARAMETER") view: UserProfileView, manager: RecyclerView.LayoutManager?) :
    EndlessRecyclerViewScrollListener(manager) {

    override fun onLoadMore(page: Int, totalItemsCount: Int, recyclerView: RecyclerView) {
        BusProvider.getInstance().post(LoadMoreUserRaftsEvent())
    }
}
