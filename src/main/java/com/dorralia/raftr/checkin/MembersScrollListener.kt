/*
 * Asks the activity-scoped check-in members view model for its next page when the user scrolls
 * down onto the last row of a list that uses a LinearLayoutManager.
 */
package com.dorralia.raftr.checkin

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.koin.androidx.viewmodel.ext.android.activityViewModel

/** Asks the activity's pending check-in list for its next page when the last row shows. */
class MembersScrollListener(
    fragment: Fragment,
    private val layoutManager: RecyclerView.LayoutManager?
) : RecyclerView.OnScrollListener() {

    private val viewModel: CheckInMembersViewModel by fragment.activityViewModel()

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        val linearLayoutManager = layoutManager as? LinearLayoutManager ?: return
        val itemCount = recyclerView.adapter?.itemCount ?: return
        // Upward or zero scrolls are ignored; with 20 rows this fires once position 19 is visible.
        if (dy > 0 && linearLayoutManager.findLastVisibleItemPosition() >= itemCount - 1) {
            viewModel.loadNextPage()
        }
    }
}
