/*
 * Saves the topics chosen in a bottom sheet as a filter by posting a SaveFilteredTopicsEvent with
 * the adapter's selected ids and filter name on the shared bus, then dismissing the sheet. From an
 * IsolatedViewFragment it first switches the bottom navigation tab and delays the post; from any
 * other fragment it posts immediately.
 */
package com.dorralia.raftr.main.ui

import android.os.Handler
import android.os.Looper

import androidx.fragment.app.Fragment

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.dorralia.raftr.R
import com.dorralia.raftr.adapters.CheckableBigTopicAdapter
import com.dorralia.raftr.events.filtertopics.SaveFilteredTopicsEvent
import com.dorralia.raftr.events.posts.TopicsClickedEvent
import com.dorralia.raftr.isolatedview.IsolatedViewFragment
import com.dorralia.raftr.utils.BusProvider

internal class TopicsFilterSaver(
    private val event: TopicsClickedEvent,
    private val activity: MainActivity,
    private val topicAdapter: CheckableBigTopicAdapter,
    private val topicsBottomSheetDialog: BottomSheetDialog
) : (Fragment) -> Unit {

    override fun invoke(currentFragment: Fragment) {
        if (currentFragment is IsolatedViewFragment) {
            val postEvent = event.post.event
            // A post with no attached event selects the posts tab, and one with an event selects
            // the events tab.
            if (postEvent == null) {
                activity.binding.bottomNavigationView.selectedItemId = R.id.postsFragment
            } else {
                activity.binding.bottomNavigationView.selectedItemId = R.id.eventsFragment
            }

            // The post and dismissal run 250 ms later on the main looper, after the tab change has
            // been requested.
            Handler(Looper.getMainLooper()).postDelayed({
                BusProvider.getInstance().post(
                    SaveFilteredTopicsEvent(topicAdapter.selectedIds, topicAdapter.filterName)
                )
                topicsBottomSheetDialog.dismiss()
            }, 250)
            // Returning here skips the immediate path, so the event is posted and the sheet
            // dismissed only once.
            return
        }

        BusProvider.getInstance().post(
            SaveFilteredTopicsEvent(topicAdapter.selectedIds, topicAdapter.filterName)
        )
        topicsBottomSheetDialog.dismiss()
    }
}
